package com.zalvenor.calltaxi.activity;

import app.util.TagClickListener;

import android.view.View;

class CancelSaveClickListener extends TagClickListener {
  final ConfirmFarLocationRunnable runnable;
  
  CancelSaveClickListener(ConfirmFarLocationRunnable paramConfirmFarLocationRunnable) {
    this.runnable = paramConfirmFarLocationRunnable;
  }
  
  public void onClick(View paramView) {
    super.onClick(paramView);
  }
}
