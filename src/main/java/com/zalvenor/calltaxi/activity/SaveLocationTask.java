/*
 * Worker that geocodes the address typed for a new saved place and decides whether to insert it at
 * once or ask first. It builds an InsertLocationRunnable thread up front. When the geocoded point
 * is close to the map position, or either point is missing, that thread starts immediately.
 * Otherwise ConfirmFarLocationRunnable carries the thread to the UI thread, and the user's answer
 * in the dialog decides whether it runs.
 */
package com.zalvenor.calltaxi.activity;

import app.util.AddressGeocoder;
import app.util.DistanceCalculator;

import com.google.android.gms.maps.model.LatLng;

class SaveLocationTask implements Runnable {
  final String address;
  
  final String memo;
  
  final String name;
  
  final SaveLocationClickListener listener;
  
  SaveLocationTask(SaveLocationClickListener listener, String address, String name, String memo) {
    this.listener = listener;
    this.address = address;
    this.name = name;
    this.memo = memo;
  }
  
  public void run() {
    this.listener.mapsActivity.showProgressDialog("請稍候", "處理中，請稍候...");
    try {
      // The task pauses briefly before geocoding; an interruption of the pause is ignored.
      Thread.sleep(300L);
    } catch (Exception exception) {}
    LatLng latLng = (new AddressGeocoder(this.listener.mapsActivity.context, this.address)).resolveLatLng();
    // The user must confirm when the geocoded address lies more than 500 away from the map position
    boolean far = false;
    // A null map position or a failed geocode counts as near, so the place is saved without
    // confirmation.
    if (this.listener.location != null) {
      if (latLng != null) {
        if ((new DistanceCalculator(this.listener.location, latLng)).getDistance() > 500)
          far = true; 
      } 
    } 
    Thread thread = new Thread(new InsertLocationRunnable(this));
    if (!far) {
      thread.start();
    } else {
      this.listener.mapsActivity.runOnUiThread(new ConfirmFarLocationRunnable(this, thread));
    } 
    // The progress dialog closes once the choice is made, without waiting for the insert thread.
    this.listener.mapsActivity.dismissProgressDialog();
  }
}
