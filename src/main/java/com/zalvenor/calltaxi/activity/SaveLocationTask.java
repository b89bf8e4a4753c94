package com.zalvenor.calltaxi.activity;

import app.util.AddressGeocoder;
import app.util.DistanceCalculator;

import com.google.android.gms.maps.model.LatLng;

class SaveLocationTask implements Runnable {
  final String address;
  
  final String county;
  
  final String name;
  
  final SaveLocationClickListener listener;
  
  SaveLocationTask(SaveLocationClickListener paramSaveLocationClickListener, String paramString1, String paramString2, String paramString3) {
    this.listener = paramSaveLocationClickListener;
    this.address = paramString1;
    this.name = paramString2;
    this.county = paramString3;
  }
  
  public void run() {
    this.listener.mapsActivity.showProgressDialog("請稍候", "處理中，請稍候...");
    try {
      Thread.sleep(300L);
    } catch (Exception exception) {}
    LatLng latLng = (new AddressGeocoder(this.listener.mapsActivity.context, this.address)).resolveLatLng();
    // The user must confirm when the geocoded address lies more than 500 away from the map position
    boolean bool2 = false;
    boolean bool1 = bool2;
    if (this.listener.location != null) {
      bool1 = bool2;
      if (latLng != null) {
        bool1 = bool2;
        if ((new DistanceCalculator(this.listener.location, latLng)).getDistance() > 500)
          bool1 = true; 
      } 
    } 
    Thread thread = new Thread(new InsertLocationRunnable(this));
    if (!bool1) {
      thread.start();
    } else {
      this.listener.mapsActivity.runOnUiThread(new ConfirmFarLocationRunnable(this, thread));
    } 
    this.listener.mapsActivity.dismissProgressDialog();
  }
}
