/*
 * Cancel button of the extra-charge picker: it only dismisses the dialog, after which
 * ExtraChargeDismissListener unchecks the box if no fee was chosen.
 */
package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ExtraChargeCancelClickListener implements DialogInterface.OnClickListener {
  final ExtraChargeClickListener listener;
  
  ExtraChargeCancelClickListener(ExtraChargeClickListener listener) {
    this.listener = listener;
  }
  
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
