/*
 * Decline-button listener for the far-location dialog; it only runs the base click handling, so
 * the pending insert thread is never started and nothing is saved.
 */
package com.zalvenor.calltaxi.activity;

import app.util.TagClickListener;

import android.view.View;

class CancelSaveClickListener extends TagClickListener {
  final ConfirmFarLocationRunnable runnable;
  
  CancelSaveClickListener(ConfirmFarLocationRunnable runnable) {
    this.runnable = runnable;
  }
  
  public void onClick(View view) {
    super.onClick(view);
  }
}
