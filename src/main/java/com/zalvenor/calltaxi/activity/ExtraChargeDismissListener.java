/*
 * Runs whenever the extra-charge picker closes; if extraFee is still empty, the checkbox is
 * unchecked again so that it matches the empty fee.
 */
package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ExtraChargeDismissListener implements DialogInterface.OnDismissListener {
  final ExtraChargeClickListener listener;
  
  ExtraChargeDismissListener(ExtraChargeClickListener listener) {
    this.listener = listener;
  }
  
  public void onDismiss(DialogInterface dialog) {
    if (this.listener.mapsActivity.extraFee.equals(""))
      this.listener.checkBox.setChecked(false); 
  }
}
