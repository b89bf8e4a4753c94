/*
 * Handles taps on the extra-charge checkbox: when the box is checked it offers a list of options
 * from NetworkService.extraChargeOptions, and when it is unchecked it clears the activity's
 * extraFee and resets the label. The item, cancel and dismiss listeners it creates keep a
 * reference to this listener to reach the checkbox and the activity.
 */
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
  
  ExtraChargeClickListener(MapsActivity mapsActivity, CheckBox checkBox) {
    this.mapsActivity = mapsActivity;
    this.checkBox = checkBox;
  }
  
  public void onClick(View view) {
    (new ClickFeedbackTask(view)).start();
    // The tap has already toggled the box before this listener runs, so isChecked reports the new
    // state.
    if (this.checkBox.isChecked()) {
      // Options are separated by pipes, so "50|100" yields two entries; an empty setting still
      // yields one empty option, because split returns at least one element.
      String[] options = NetworkService.extraChargeOptions.split("\\|");
      if (options.length > 0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mapsActivity.context);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.mapsActivity.context, android.R.layout.simple_dropdown_item_1line, options);
        builder.setTitle("請選擇");
        builder.setAdapter(arrayAdapter, new ExtraChargeItemClickListener(this, options));
        builder.setNegativeButton(R.string.cancel, new ExtraChargeCancelClickListener(this));
        AlertDialog alertDialog = builder.show();
        // The dismiss listener fires however the dialog closes, whether by an item pick, the
        // cancel button or a back press.
        alertDialog.setOnDismissListener(new ExtraChargeDismissListener(this));
      } 
    } else {
      // Unchecking clears the fee, so the label shows only the prefix.
      this.mapsActivity.extraFee = "";
      this.checkBox.setText("額外加價:" + this.mapsActivity.extraFee);
    } 
  }
}
