/*
 * Handles a tap on a contact action by acting at once or by asking the user to pick. With one
 * option, its label is compared with the phone-call and online-contact texts, and the matching one
 * leads to the activity's callPhone or startSipCall. With several options, it shows a dropdown
 * dialog, and ChoiceClickListener handles the choice through this listener's fields.
 */
package com.zalvenor.calltaxi.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

class ActionClickListener implements View.OnClickListener {
    final CarLocationActivity activity;
    final List contactOptions;
    final String phoneNumber;

    ActionClickListener(CarLocationActivity activity, List contactOptions, String phoneNumber) {
        this.activity = activity;
        this.contactOptions = contactOptions;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View view) {
        String jobId = "";
        // An empty list also takes the else branch and shows a dialog with no items. A single
        // label that matches neither text does nothing.
        if (this.contactOptions.size() == 1) {
            String option = (String) this.contactOptions.get(0);
            if (option.equals("撥打電話")) {
                this.activity.callPhone(this.phoneNumber);
            } else if (option.equals("線上通聯")) {
                if (this.activity.intentExtras.containsKey("JobID")) {
                    jobId = this.activity.intentExtras.getString("JobID");
                }
                if (!jobId.equals("")) {
                    this.activity.startSipCall(jobId, "", false);
                }
            }
        } else {
            ArrayAdapter arrayAdapter = new ArrayAdapter<>(this.activity.context, android.R.layout.simple_dropdown_item_1line, this.contactOptions);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
            builder.setTitle("請選擇");
            builder.setAdapter(arrayAdapter, new ChoiceClickListener(this));
            builder.show();
        }
    }
}
