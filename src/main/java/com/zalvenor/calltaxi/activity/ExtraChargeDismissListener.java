package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ExtraChargeDismissListener implements DialogInterface.OnDismissListener {
  final ExtraChargeClickListener listener;
  
  ExtraChargeDismissListener(ExtraChargeClickListener paramExtraChargeClickListener) {
    this.listener = paramExtraChargeClickListener;
  }
  
  public void onDismiss(DialogInterface paramDialogInterface) {
    if (this.listener.mapsActivity.extraFee.equals(""))
      this.listener.checkBox.setChecked(false); 
  }
}
