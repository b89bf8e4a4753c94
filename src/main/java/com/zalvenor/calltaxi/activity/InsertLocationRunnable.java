package com.zalvenor.calltaxi.activity;

import database.DatabaseUtil;

class InsertLocationRunnable implements Runnable {
  final SaveLocationTask task;
  
  InsertLocationRunnable(SaveLocationTask paramSaveLocationTask) {
    this.task = paramSaveLocationTask;
  }
  
  public void run() {
    DatabaseUtil.open(this.task.listener.mapsActivity.context, DatabaseUtil.databaseName);
    String str1 = String.valueOf(this.task.listener.location.latitude);
    String str2 = String.valueOf(this.task.listener.location.longitude);
    DatabaseUtil.insertLocation(this.task.listener.mapsActivity.context, this.task.name, this.task.address, str1, str2, this.task.county);
    DatabaseUtil.close();
    this.task.listener.mapsActivity.showMessageDialog(2131165459, "", "新增成功。", null);
  }
}
