/*
 * Save button of the save-address dialog. It reads the name, address and memo fields; when both
 * name and address are non-empty it starts SaveLocationTask on a new thread, and that task reads
 * this listener's activity and map position. With a missing name or address it shows a prompt and
 * returns early, leaving the dialog open; otherwise it dismisses the activity's saveAddressDialog
 * and clears the reference.
 */
package com.zalvenor.calltaxi.activity;

import app.util.ClickFeedbackTask;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

class SaveLocationClickListener implements View.OnClickListener {
  final LatLng location;
  
  final EditText nameEdit;
  
  final EditText addressEdit;
  
  final EditText memoEdit;
  
  final MapsActivity mapsActivity;
  
  SaveLocationClickListener(MapsActivity mapsActivity, EditText nameEdit, EditText addressEdit, EditText memoEdit, LatLng location) {
    this.mapsActivity = mapsActivity;
    this.nameEdit = nameEdit;
    this.addressEdit = addressEdit;
    this.memoEdit = memoEdit;
    this.location = location;
  }
  
  public void onClick(View view) {
    (new ClickFeedbackTask(view)).start();
    String name = this.nameEdit.getText().toString();
    String address = this.addressEdit.getText().toString();
    String memo = this.memoEdit.getText().toString();
    // The memo may be empty; only name and address are required.
    if (name.length() > 0 && address.length() > 0) {
      (new Thread(new SaveLocationTask(this, address, name, memo))).start();
    } else {
      this.mapsActivity.showMessage("請輸入名稱和地址");
      return;
    } 
    Dialog dialog = this.mapsActivity.saveAddressDialog;
    if (dialog != null) {
      dialog.dismiss();
      this.mapsActivity.saveAddressDialog = null;
    } 
  }
}
