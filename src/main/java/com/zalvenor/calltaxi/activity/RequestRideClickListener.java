/*
 * Handles the ride-request button. If the server supplies a contract and the current phone number
 * is not among those recorded as having agreed, it clears the stored agreement data and starts
 * FetchDriverInfoTask on a new thread instead of continuing. Otherwise it opens the address picker
 * for the typed pickup text, or asks for a pickup location when none is typed, and then hides the
 * soft keyboard for whichever address field has focus.
 */
package com.zalvenor.calltaxi.activity;

import app.util.ClickFeedbackTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.HashSet;

class RequestRideClickListener implements View.OnClickListener {
  final MapsActivity mapsActivity;
  
  RequestRideClickListener(MapsActivity mapsActivity) {
    this.mapsActivity = mapsActivity;
  }
  
  public void onClick(View view) {
    (new ClickFeedbackTask(view)).start();
    // An empty contractUrl means no contract applies, so the request goes straight on to the
    // address steps.
    if (!NetworkService.contractUrl.equals("")) {
      SharedPreferences sharedPreferences = this.mapsActivity.getSharedPreferences("DiversificationContract", Context.MODE_PRIVATE);
      // Agreement is kept as a set of phone numbers in the private DiversificationContract
      // preferences; when no set is stored the default is empty, so agreed is false.
      boolean agreed = sharedPreferences.getStringSet("LoginPhoneNum", new HashSet<>()).contains(NetworkService.phoneNumber);
      if (!agreed) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the cleared preferences are stored before the fetch
        // thread starts.
        editor.clear();
        editor.commit();
        (new Thread(new FetchDriverInfoTask(this, agreed))).start();
        return;
      } 
    } 
    String pickup = this.mapsActivity.pickupEdit.getText().toString();
    this.mapsActivity.dropoffEdit.getText().toString();
    Object tag = this.mapsActivity.pickupEdit.getTag();
    if (tag != null && tag instanceof LatLng) {
      LatLng latLng = (LatLng) tag;
    } 
    // An empty pickup field stops the request with a prompt, but the keyboard is still closed
    // below.
    if (pickup.length() > 0) {
      this.mapsActivity.showAddressPicker(pickup);
    } else {
      this.mapsActivity.showMessage("請設定上車地點");
    } 
    if (this.mapsActivity.pickupEdit.isFocused()) {
      this.mapsActivity.CloseSoftKeyboard(this.mapsActivity.pickupEdit);
    } else if (this.mapsActivity.dropoffEdit.isFocused()) {
      this.mapsActivity.CloseSoftKeyboard(this.mapsActivity.dropoffEdit);
    } 
  }
}
