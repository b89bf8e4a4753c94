package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ExtraChargeCancelClickListener implements DialogInterface.OnClickListener {
  final ExtraChargeClickListener listener;
  
  ExtraChargeCancelClickListener(ExtraChargeClickListener paramExtraChargeClickListener) {
    this.listener = paramExtraChargeClickListener;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    paramDialogInterface.dismiss();
  }
}
