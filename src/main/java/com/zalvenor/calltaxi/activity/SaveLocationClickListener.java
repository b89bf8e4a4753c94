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
  
  final EditText countyEdit;
  
  final MapsActivity mapsActivity;
  
  SaveLocationClickListener(MapsActivity paramMapsActivity, EditText paramEditText1, EditText paramEditText2, EditText paramEditText3, LatLng paramLatLng) {
    this.mapsActivity = paramMapsActivity;
    this.nameEdit = paramEditText1;
    this.addressEdit = paramEditText2;
    this.countyEdit = paramEditText3;
    this.location = paramLatLng;
  }
  
  public void onClick(View paramView) {
    (new ClickFeedbackTask(paramView)).start();
    String str2 = this.nameEdit.getText().toString();
    String str3 = this.addressEdit.getText().toString();
    String str1 = this.countyEdit.getText().toString();
    if (str2.length() > 0 && str3.length() > 0) {
      (new Thread(new SaveLocationTask(this, str3, str2, str1))).start();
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
