/*
 * Lists saved Place entries with a title and an address, with the place's note added in
 * parentheses when one exists. The edit, remove and pick controls stay visible only inside
 * MyAddressActivity. There, edit opens the activity's address dialog, and remove asks for
 * confirmation, deletes the row by its code and reloads the list. Tapping the location text
 * returns the place's address and coordinates to the caller as an OK result and closes the screen.
 */
package app.adapter;

import app.address.DatabaseUtil;
import app.util.ClickFeedbackTask;
import app.util.Place;
import app.util.TagClickListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.BaseActivity;
import com.zalvenor.calltaxi.activity.MyAddressActivity;

import java.util.List;

public class MyAddressAdapter extends ArrayAdapter {
    com.zalvenor.calltaxi.activity.BaseActivity activity;
    private LayoutInflater inflater = null;

    public MyAddressAdapter(com.zalvenor.calltaxi.activity.BaseActivity baseActivity, List list) {
        super(baseActivity, R.layout.item_addresses, list);
        this.activity = baseActivity;
        inflater = LayoutInflater.from(baseActivity);
    }

    public View getView(final int position, View view, ViewGroup parent) {
        LinearLayout linearLayout;
        final BaseActivity baseActivity;
        // getItem reads from the list given to the superclass, and each entry is cast to Place.
        final Place place = (Place) getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_addresses, null);
            linearLayout = (LinearLayout) view.findViewById(R.id.llMyAddress);
            // The row container is kept as the tag, so a recycled view skips its lookup.
            view.setTag(linearLayout);
        } else {
            linearLayout = (LinearLayout) view.getTag();
        }
        LinearLayout locAddressLayout = (LinearLayout) linearLayout.findViewById(R.id.llLocAddress);
        TextView titleText = (TextView) linearLayout.findViewById(R.id.txTownId);
        TextView addressText = (TextView) linearLayout.findViewById(R.id.txAddress);
        ImageButton editButton = (ImageButton) linearLayout.findViewById(R.id.ibEditMyAddress);
        ImageButton removeButton = (ImageButton) linearLayout.findViewById(R.id.ibRemoveMyAddress);
        TextView locAddressText = (TextView) locAddressLayout.findViewById(R.id.txLocAddress);
        baseActivity = this.activity;
        // Visibility is only ever set to GONE, never back to VISIBLE. This works because an
        // adapter's activity never changes, so every row it binds gets the same treatment.
        if (!(baseActivity instanceof MyAddressActivity)) {
            locAddressLayout.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            locAddressText.setVisibility(View.GONE);
        }
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new ClickFeedbackTask(view).start();
                // The type check keeps the cast safe even though the button is hidden outside
                // MyAddressActivity.
                if (MyAddressAdapter.this.activity instanceof MyAddressActivity) {
                    String strCode = place.getCode();
                    String strTitle = place.getTitle();
                    String strAddress = place.getAddress();
                    String strNote = place.getNote();
                    ((MyAddressActivity) MyAddressAdapter.this.activity).showAddressDialog(strCode, strTitle, strAddress, strNote);
                }
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new ClickFeedbackTask(view).start();
                BaseActivity baseActivity = MyAddressAdapter.this.activity;
                if (baseActivity instanceof MyAddressActivity && (baseActivity instanceof MyAddressActivity)) {
                    ((MyAddressActivity) baseActivity).showConfirmDialog(R.drawable.dialog_icon_confirm, "\u78ba\u5b9a\u522a\u9664\u6b64\u5730\u9ede?", "", "\u53d6\u6d88", "\u522a\u9664", null, new TagClickListener() {
                        public void onClick(View view) {
                            super.onClick(view);
                            String code = place.getCode();
                            MyAddressActivity myAddressActivity = (MyAddressActivity) MyAddressAdapter.this.activity;
                            // The code is placed in the statement as is. For example, code "7"
                            // gives "DELETE FROM MyAddress WHERE ID=7".
                            String sql = "DELETE FROM MyAddress WHERE ID=" + code;
                            DatabaseUtil.executeSql(MyAddressAdapter.this.activity, sql);
                            // The list is reloaded so the deleted place disappears from the
                            // screen.
                            myAddressActivity.loadAddresses();
                        }
                    });
                }
            }
        });
        locAddressText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                String strAddress = place.getAddress();
                LatLng location = place.getLocation();
                String strNote = place.getNote();
                // A note is appended in parentheses. For example, address "Main Rd 1" with note
                // "gate B" gives "Main Rd 1(gate B)".
                if (strNote.length() > 0) {
                    strAddress = strAddress + "(" + strNote + ")";
                }
                bundle.putString("PickupAddress", strAddress);
                // The coordinates go in as doubles under Start_Lat and Start_Lng, next to
                // PickupAddress, for the calling screen to read.
                bundle.putDouble("Start_Lat", location.latitude);
                bundle.putDouble("Start_Lng", location.longitude);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // The OK result is set before finish so it is delivered to the activity that
                // started this one for a result.
                MyAddressAdapter.this.activity.setResult(Activity.RESULT_OK, intent);
                MyAddressAdapter.this.activity.finish();
            }
        });
        addressText.setText(place.getAddress());
        titleText.setText(place.getTitle());
        // This overrides the plain address set above whenever a note exists, matching the text
        // returned on pick.
        if (place.getNote().length() > 0) {
            addressText.setText(place.getAddress() + "(" + place.getNote() + ")");
        }
        return view;
    }
}
