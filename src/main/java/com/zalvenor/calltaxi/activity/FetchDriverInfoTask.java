/*
 * Background job that loads the contract for a user who has not agreed to it.
 * NetworkService.contractUrl is split on commas into a title and an encoded body, the body is
 * decoded through MapsActivity.decodeData, and the result goes to ApplyDriverInfoRunnable on the
 * UI thread.
 */
package com.zalvenor.calltaxi.activity;

import com.zalvenor.calltaxi.service.NetworkService;

class FetchDriverInfoTask implements Runnable {
  final boolean agreed;
  
  final RequestRideClickListener listener;
  
  FetchDriverInfoTask(RequestRideClickListener listener, boolean agreed) {
    this.listener = listener;
    this.agreed = agreed;
  }
  
  public void run() {
    this.listener.mapsActivity.showProgressDialog("請稍後", "處理中...");
    String[] contract = NetworkService.contractUrl.split(",");
    // A value with no comma has no body to decode, so the progress dialog closes and nothing is
    // shown.
    if (contract.length <= 1) {
      this.listener.mapsActivity.dismissProgressDialog();
      return; 
    }
    String text = "";
    try {
      text = new String(this.listener.mapsActivity.decodeData(contract[1]));
    } catch (Exception exception) {}
    if (!text.equals("")) {
      this.listener.mapsActivity.runOnUiThread(new ApplyDriverInfoRunnable(this, contract[0], text));
    } 
    this.listener.mapsActivity.dismissProgressDialog();
  }
}
