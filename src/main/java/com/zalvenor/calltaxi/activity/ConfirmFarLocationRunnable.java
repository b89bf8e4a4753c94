/*
 * Runs on the UI thread when SaveLocationTask finds the geocoded address far from the map
 * position, asking the user whether to save anyway.
 */
package com.zalvenor.calltaxi.activity;

import com.zalvenor.calltaxi.R;

class ConfirmFarLocationRunnable implements Runnable {
  final Thread insertThread;
  
  final SaveLocationTask task;
  
  ConfirmFarLocationRunnable(SaveLocationTask task, Thread insertThread) {
    this.task = task;
    this.insertThread = insertThread;
  }
  
  public void run() {
    // The insert thread has not been started yet; only the confirm button's listener starts it.
    this.task.listener.mapsActivity.showConfirmDialog(R.drawable.dialog_icon_confirm, "", "地址與地圖位置有明顯差異，是否仍要新增?", "否", "是", new CancelSaveClickListener(this), new ConfirmSaveClickListener(this));
  }
}
