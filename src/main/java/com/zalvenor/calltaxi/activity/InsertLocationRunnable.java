/*
 * Writes the saved place to the local address database on a worker thread, which is started either
 * directly by SaveLocationTask or by the confirm button, and then reports success.
 */
package com.zalvenor.calltaxi.activity;

import app.address.DatabaseUtil;

import com.zalvenor.calltaxi.R;

class InsertLocationRunnable implements Runnable {
  final SaveLocationTask task;
  
  InsertLocationRunnable(SaveLocationTask task) {
    this.task = task;
  }
  
  public void run() {
    DatabaseUtil.initialize(this.task.listener.mapsActivity.context, DatabaseUtil.databaseName);
    // The stored coordinates are the map position held by SaveLocationClickListener, not the
    // geocoded point.
    String latitude = String.valueOf(this.task.listener.location.latitude);
    String longitude = String.valueOf(this.task.listener.location.longitude);
    DatabaseUtil.insertAddress(this.task.listener.mapsActivity.context, this.task.name, this.task.address, latitude, longitude, this.task.memo);
    // The database is opened and closed around this single insert.
    DatabaseUtil.closeDatabase();
    this.task.listener.mapsActivity.showMessage(R.drawable.dialog_icon_success, "", "新增成功。", null);
  }
}
