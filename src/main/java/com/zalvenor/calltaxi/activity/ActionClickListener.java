package com.zalvenor.calltaxi.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

class ActionClickListener implements View.OnClickListener {
    final CarLocationActivity this$0;
    final List val$contactOptions;
    final String val$phoneNumber;

    ActionClickListener(CarLocationActivity carLocationActivity, List list, String str) {
        this.this$0 = carLocationActivity;
        this.val$contactOptions = list;
        this.val$phoneNumber = str;
    }

    @Override
    public void onClick(View view) {
        String str = "";
        if (this.val$contactOptions.size() == 1) {
            String str2 = (String) this.val$contactOptions.get(0);
            if (str2.equals("撥打電話")) {
                this.this$0.callPhone(this.val$phoneNumber);
            } else if (str2.equals("線上通聯")) {
                if (this.this$0.intentExtras.containsKey("JobID")) {
                    str = this.this$0.intentExtras.getString("JobID");
                }
                if (!str.equals("")) {
                    this.this$0.startSipCall(str, "", false);
                }
            }
        } else {
            ArrayAdapter arrayAdapter = new ArrayAdapter<>(this.this$0.context, android.R.layout.simple_dropdown_item_1line, this.val$contactOptions);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.context);
            builder.setTitle("請選擇");
            builder.setAdapter(arrayAdapter, new ChoiceClickListener(this));
            builder.show();
        }
    }
}
