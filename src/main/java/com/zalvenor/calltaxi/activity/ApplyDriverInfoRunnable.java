package com.zalvenor.calltaxi.activity;

class ApplyDriverInfoRunnable implements Runnable {
  final FetchDriverInfoTask task;
  
  final String name;
  
  final String info;
  
  ApplyDriverInfoRunnable(FetchDriverInfoTask paramFetchDriverInfoTask, String paramString1, String paramString2) {
    this.task = paramFetchDriverInfoTask;
    this.name = paramString1;
    this.info = paramString2;
  }
  
  public void run() {
    this.task.listener.mapsActivity.showContractDialog(this.name, this.info, !this.task.contains);
  }
}
