package com.zalvenor.calltaxi.activity;

import com.zalvenor.calltaxi.service.NetworkService;

class FetchDriverInfoTask implements Runnable {
  final boolean contains;
  
  final RequestRideClickListener listener;
  
  FetchDriverInfoTask(RequestRideClickListener paramRequestRideClickListener, boolean paramBoolean) {
    this.listener = paramRequestRideClickListener;
    this.contains = paramBoolean;
  }
  
  public void run() {
    this.listener.mapsActivity.showProgressDialog("請稍後", "處理中...");
    String[] arrayOfString = NetworkService.contractUrl.split(",");
    if (arrayOfString.length <= 1) {
      this.listener.mapsActivity.dismissProgressDialog();
      return; 
    }
    String str = "";
    try {
      str = new String(this.listener.mapsActivity.decodeData(arrayOfString[1]));
    } catch (Exception exception) {}
    if (!str.equals("")) {
      String str2 = arrayOfString[0];
      this.listener.mapsActivity.runOnUiThread(new ApplyDriverInfoRunnable(this, str2, str));
    } 
    this.listener.mapsActivity.dismissProgressDialog();
  }
}
