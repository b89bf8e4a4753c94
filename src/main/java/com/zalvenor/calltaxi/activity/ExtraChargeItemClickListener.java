/*
 * Applies the option picked in the extra-charge list: which indexes the same array that was given
 * to the adapter, so items[which] is the tapped text, which is stored as extraFee and shown in the
 * checkbox label.
 */
package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ExtraChargeItemClickListener implements DialogInterface.OnClickListener {
  final String[] items;
  
  final ExtraChargeClickListener listener;
  
  ExtraChargeItemClickListener(ExtraChargeClickListener listener, String[] items) {
    this.listener = listener;
    this.items = items;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    this.listener.mapsActivity.extraFee = this.items[which];
    this.listener.checkBox.setText("額外加價:" + this.listener.mapsActivity.extraFee);
  }
}
