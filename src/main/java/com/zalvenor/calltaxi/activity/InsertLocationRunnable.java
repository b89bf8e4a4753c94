package com.zalvenor.calltaxi.activity;

import app.address.DatabaseUtil;

import com.zalvenor.calltaxi.R;

class InsertLocationRunnable implements Runnable {
  final SaveLocationTask task;
  
  InsertLocationRunnable(SaveLocationTask paramSaveLocationTask) {
    this.task = paramSaveLocationTask;
  }
  
  public void run() {
    DatabaseUtil.initialize(this.task.listener.mapsActivity.context, DatabaseUtil.databaseName);
    String str1 = String.valueOf(this.task.listener.location.latitude);
    String str2 = String.valueOf(this.task.listener.location.longitude);
    DatabaseUtil.insertAddress(this.task.listener.mapsActivity.context, this.task.name, this.task.address, str1, str2, this.task.county);
    DatabaseUtil.closeDatabase();
    this.task.listener.mapsActivity.showMessage(R.drawable.dialog_icon_success, "", "新增成功。", null);
  }
}
