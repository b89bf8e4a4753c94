package com.zalvenor.calltaxi.activity;

import app.util.TagClickListener;

import android.view.View;

class ConfirmSaveClickListener extends TagClickListener {
  final ConfirmFarLocationRunnable runnable;
  
  ConfirmSaveClickListener(ConfirmFarLocationRunnable paramConfirmFarLocationRunnable) {
    this.runnable = paramConfirmFarLocationRunnable;
  }
  
  public void onClick(View paramView) {
    super.onClick(paramView);
    this.runnable.insertThread.start();
  }
}
