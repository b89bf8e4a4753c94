/*
 * Confirm-button listener for the far-location dialog: after the base click handling it starts the
 * insert thread held by ConfirmFarLocationRunnable, which saves the place.
 */
package com.zalvenor.calltaxi.activity;

import app.util.TagClickListener;

import android.view.View;

class ConfirmSaveClickListener extends TagClickListener {
  final ConfirmFarLocationRunnable runnable;
  
  ConfirmSaveClickListener(ConfirmFarLocationRunnable runnable) {
    this.runnable = runnable;
  }
  
  public void onClick(View view) {
    super.onClick(view);
    this.runnable.insertThread.start();
  }
}
