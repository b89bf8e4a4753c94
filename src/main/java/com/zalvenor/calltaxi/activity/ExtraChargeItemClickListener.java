package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ExtraChargeItemClickListener implements DialogInterface.OnClickListener {
  final String[] items;
  
  final ExtraChargeClickListener listener;
  
  ExtraChargeItemClickListener(ExtraChargeClickListener paramExtraChargeClickListener, String[] paramArrayOfString) {
    this.listener = paramExtraChargeClickListener;
    this.items = paramArrayOfString;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    paramDialogInterface.dismiss();
    this.listener.mapsActivity.extraFee = this.items[paramInt];
    this.listener.checkBox.setText("額外加價:" + this.listener.mapsActivity.extraFee);
  }
}
