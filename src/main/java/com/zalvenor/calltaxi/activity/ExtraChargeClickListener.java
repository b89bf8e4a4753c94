package com.zalvenor.calltaxi.activity;

import app.util.ClickFeedbackTask;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

class ExtraChargeClickListener implements View.OnClickListener {
  final CheckBox checkBox;
  
  final MapsActivity mapsActivity;
  
  ExtraChargeClickListener(MapsActivity paramMapsActivity, CheckBox paramCheckBox) {
    this.mapsActivity = paramMapsActivity;
    this.checkBox = paramCheckBox;
  }
  
  public void onClick(View paramView) {
    (new ClickFeedbackTask(paramView)).start();
    if (this.checkBox.isChecked()) {
      String[] arrayOfString = NetworkService.extraChargeOptions.split("\\|");
      if (arrayOfString.length > 0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mapsActivity.context);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.mapsActivity.context, android.R.layout.simple_dropdown_item_1line, arrayOfString);
        builder.setTitle("請選擇");
        builder.setAdapter(arrayAdapter, new ExtraChargeItemClickListener(this, arrayOfString));
        builder.setNegativeButton(R.string.cancel, new ExtraChargeCancelClickListener(this));
        AlertDialog alertDialog = builder.show();
        alertDialog.setOnDismissListener(new ExtraChargeDismissListener(this));
      } 
    } else {
      this.mapsActivity.extraFee = "";
      this.checkBox.setText("額外加價:" + this.mapsActivity.extraFee);
    } 
  }
}
