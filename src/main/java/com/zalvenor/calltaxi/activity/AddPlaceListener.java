/*
 * Handles the confirm button of the add-place dialog built by HistoryActivity.showAddPlaceDialog.
 * It closes that dialog and then takes one of two paths. If a name was entered, it stores the
 * name, address, coordinates and memo through DatabaseUtil and shows a success message. If the
 * name is blank, it shows a prompt whose RetryListener reopens the dialog with the same address,
 * position and memo.
 */
package com.zalvenor.calltaxi.activity;

import app.address.DatabaseUtil;
import app.util.ClickFeedbackTask;

import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;

class AddPlaceListener
        implements android.view.View.OnClickListener {
    final HistoryActivity activity;
    final String address;
    final LatLng latLng;
    final String memo;
    final EditText nameField;
    final EditText addressField;
    final EditText memoField;

    /**
     * The parameter order differs from the field order: the three EditTexts are interleaved with
     * the LatLng, and the two trailing strings are the original address and memo, kept so the
     * dialog can be rebuilt.
     */
    AddPlaceListener(HistoryActivity historyactivity, EditText edittext, EditText edittext1, LatLng latlng, EditText edittext2, String s, String s1) {
        activity = historyactivity;
        nameField = edittext;
        addressField = edittext1;
        latLng = latlng;
        memoField = edittext2;
        address = s;
        memo = s1;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed and the field cleared first, so a later showAddPlaceDialog call
        // has no dismissed dialog left to dismiss again.
        if (activity.dialog != null) {
            activity.dialog.dismiss();
            activity.dialog = null;
        }
        (new ClickFeedbackTask(view)).start();
        String s = nameField.getText().toString();
        if (s.length() > 0) {
            String s1 = addressField.getText().toString();
            // The table-creation SQL runs before every insert, so the insert does not depend on
            // the table having been created elsewhere.
            DatabaseUtil.executeSql(activity.context, DatabaseUtil.createAddressTableSql);
            // Coordinates are stored as decimal text, e.g. a latitude of 25.0330 becomes "25.033".
            String s2 = String.valueOf(latLng.latitude);
            String s3 = String.valueOf(latLng.longitude);
            String s4 = memoField.getText().toString();
            DatabaseUtil.insertAddress(activity.context, s, s1, s2, s3, s4);
            activity.showMessage(R.drawable.icon, (new StringBuilder()).append(s).append("  新增成功").toString());
        } else {
            HistoryActivity historyactivity = activity;
            // The retry listener holds this listener so that it can rebuild the dialog from the
            // address, position and memo stored here.
            RetryListener retrylistener = new RetryListener(this);
            historyactivity.showMessage(R.drawable.info_icon, "", "請輸入地點名稱。", retrylistener);
        }
    }
}
