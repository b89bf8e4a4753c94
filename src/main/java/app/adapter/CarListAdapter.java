/*
 * Fills each row of a list of car/job bundles with call number, status, pickup, destination and
 * appointment text, and wires up taps. getView reads fields from the row's Bundle and prefers a
 * destination found in the local call-history table for the same job. It then decides which
 * contact options apply and hands them to CallOptionClickListener. Tapping a row that has a job ID
 * opens CarLocationActivity with the same bundle and closes the current screen. callPhone is the
 * shared dial path for both contact listeners, and it is gated behind a confirmation dialog.
 */
package app.adapter;

import db.DatabaseHelper;
import app.util.TagClickListener;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.BaseActivity;
import com.zalvenor.calltaxi.activity.CarLocationActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class CarListAdapter extends ArrayAdapter {
    /**
     * Package-visible because CallOptionClickListener and ChoiceDialogListener reach through it to
     * call startSipCall.
     */
    com.zalvenor.calltaxi.activity.BaseActivity activity;
    private LayoutInflater inflater = null;
    /**
     * Holds the same list that was given to the superclass, so getView indexes it directly by
     * position. Each element is read as a Bundle.
     */
    public List items = new ArrayList();

    public CarListAdapter(com.zalvenor.calltaxi.activity.BaseActivity baseActivity, List items) {
        super(baseActivity, R.layout.item_car_address, items);
        this.activity = baseActivity;
        this.inflater = LayoutInflater.from(baseActivity);
        this.items = items;
    }

    /**
     * Dials only from the listener passed last to showConfirmDialog, so nothing happens until the
     * dialog triggers it. The DIAL action opens the dialer with the number filled in rather than
     * placing the call itself.
     */
    final void callPhone(final String phone) {
        this.activity.showConfirmDialog(R.drawable.dialog_icon_confirm, "聯絡司機", "司機電話僅限本次載客聯絡之用，不得有違反個資法規之騷擾司機的行為，違者將依相關法規保留追訴權，提起訴訟。", "關閉", "撥打", null, new TagClickListener() {
            public void onClick(View view) {
                super.onClick(view);
                // For example, phone "12345" becomes the URI "tel:12345".
                Uri parse = Uri.parse("tel:" + phone);
                CarListAdapter.this.activity.startActivity(new Intent("android.intent.action.DIAL", parse));
            }
        });
    }

    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout linearLayout;
        View itemView;
        // The inner LinearLayout is stored as the view tag, so a recycled row skips the container
        // lookup. The child lookups below still run on every bind.
        if (view == null) {
            itemView = this.inflater.inflate(R.layout.item_car_address, null);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.itemCarAddrLL);
            itemView.setTag(linearLayout);
        } else {
            linearLayout = (LinearLayout) view.getTag();
            itemView = view;
        }
        TextView addressText = (TextView) linearLayout.findViewById(R.id.txCarAddress);
        TextView destText = (TextView) linearLayout.findViewById(R.id.txGoToDest);
        TextView appointText = (TextView) linearLayout.findViewById(R.id.txCarAppoint);
        TextView fleetText = (TextView) linearLayout.findViewById(R.id.txCarFleet);
        TextView statusText = (TextView) linearLayout.findViewById(R.id.txCarStatus);
        TextView callText = (TextView) linearLayout.findViewById(R.id.txPhoneCall);
        TextView sipText = (TextView) linearLayout.findViewById(R.id.txPhoneSip);
        ColorStateList colorStateList;
        // The theme-taking overload of getColorStateList exists only from API 23. Older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            colorStateList = getContext().getResources().getColorStateList(R.color.array_black, getContext().getTheme());
        } else {
            colorStateList = getContext().getResources().getColorStateList(R.color.array_black);
        }
        fleetText.setTextColor(colorStateList);
        statusText.setTextColor(colorStateList);
        addressText.setTextColor(colorStateList);
        destText.setTextColor(colorStateList);
        appointText.setMaxLines(2);
        fleetText.setMaxLines(2);
        statusText.setMaxLines(2);
        addressText.setSingleLine(true);
        destText.setSingleLine(true);
        callText.setText("聯絡司機");
        sipText.setText("線上通聯");
        final Bundle bundle = (Bundle) this.items.get(position);
        String sipReason = "";
        String fleet;
        String callNo;
        String vehicleId;
        String status;
        String appointTime;
        String address;
        String jobId;
        String destination;
        String driverPhone;
        // Missing keys become empty strings, so the text built below never concatenates null. A
        // null bundle blanks every field.
        if (bundle != null) {
            fleet = bundle.containsKey("Fleet") ? bundle.getString("Fleet") : "";
            callNo = bundle.containsKey("CallNo") ? bundle.getString("CallNo") : "";
            if (bundle.containsKey("VehicleID")) {
                // The vehicle ID is wrapped in parentheses and later appended right after the call
                // number. For example, "A12" becomes "(A12)".
                vehicleId = "(" + bundle.getString("VehicleID") + ")";
            } else {
                vehicleId = "";
            }
            status = bundle.containsKey("CurrStatus") ? bundle.getString("CurrStatus") : "";
            if (bundle.containsKey("Lon")) {
                bundle.getString("Lon");
            }
            if (bundle.containsKey("Lat")) {
                bundle.getString("Lat");
            }
            if (bundle.containsKey("CurrentLon")) {
                bundle.getString("CurrentLon");
            }
            if (bundle.containsKey("CurrentLat")) {
                bundle.getString("CurrentLat");
            }
            if (bundle.containsKey("IsReserve")) {
                bundle.getString("IsReserve");
            }
            appointTime = bundle.containsKey("AppointDT") ? bundle.getString("AppointDT") : "";
            if (bundle.containsKey("ExpectMins")) {
                bundle.getString("ExpectMins");
            }
            address = bundle.containsKey("CombineAddress") ? bundle.getString("CombineAddress") : "";
            if (bundle.containsKey("CurrentDistance")) {
                bundle.getString("CurrentDistance");
            }
            jobId = bundle.containsKey("JobID") ? bundle.getString("JobID") : "";
            destination = bundle.containsKey("Destination") ? bundle.getString("Destination") : "";
            driverPhone = bundle.containsKey("DriverMobileTEL11") ? bundle.getString("DriverMobileTEL11") : "";
        } else {
            vehicleId = "";
            status = "";
            appointTime = "";
            callNo = "";
            jobId = "";
            address = "";
            fleet = "";
            destination = "";
            driverPhone = "";
        }
        // Prefer the destination stored in the local call history of this job.
        if (!NetworkService.phoneNumber.equals("")) {
            // Call history lives in one table per phone number. For example, number "0900" reads
            // from "CallHistory0900".
            String tableName = "CallHistory" + NetworkService.phoneNumber;
            // Single quotes in the job ID are doubled, so O'Neil becomes O''Neil inside the SQL
            // literal. Sorting by AppointDT descending puts the newest entry first for
            // rows.get(0).
            String sql = "SELECT * FROM " + tableName + " WHERE JobID = '" + String.valueOf(jobId).replace("'", "''") + "' ORDER BY AppointDT DESC";
            List rows = new ArrayList();
            Cursor cursor = DatabaseHelper.query(this.activity, sql);
            int count = cursor.getCount();
            cursor.moveToFirst();
            // The loop stops once moveToNext has moved past the last row, where the position
            // equals the row count.
            while (cursor.getPosition() != count) {
                Bundle row = new Bundle();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String columnName = cursor.getColumnName(column);
                    // Every column is copied as a string through readColumn and keyed by its
                    // column name.
                    row.putString(columnName, BaseActivity.readColumn(cursor, columnName, column));
                }
                rows.add(row);
                cursor.moveToNext();
            }
            cursor.close();
            DatabaseHelper.close();
            // Only DestAddr from the newest matching row is used. If no row or no such column
            // exists, the bundle's Destination stays.
            if (rows.size() > 0) {
                Bundle latest = (Bundle) rows.get(0);
                if (latest.containsKey("DestAddr")) {
                    destination = latest.getString("DestAddr");
                }
            }
        }
        // A showFleet of 0 leaves out the fleet name. For example, call number "15" and vehicle
        // "(A12)" give "隊編:15(A12)". Any other value prefixes the fleet name.
        if (NetworkService.showFleet == 0) {
            fleetText.setText("隊編:" + callNo + vehicleId);
        } else {
            fleetText.setText("車隊:" + fleet + "    隊編:" + callNo + vehicleId);
        }
        fleetText.setVisibility(View.VISIBLE);
        statusText.setText("狀態:" + status);
        addressText.setText(address);
        if (!destination.equals("")) {
            destText.setText(destination);
            destText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the destination line's space in the layout, unlike GONE.
            destText.setVisibility(View.INVISIBLE);
        }
        if (!appointTime.equals("")) {
            appointText.setText(appointTime);
        } else {
            appointText.setText("");
        }
        // A new listener is attached on every bind, so a recycled row always opens its current
        // bundle, never an earlier one. Rows without a job ID ignore the tap.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String rowJobId;
                if (bundle.containsKey("JobID")) {
                    rowJobId = bundle.getString("JobID");
                } else {
                    rowJobId = "";
                }
                if (!rowJobId.equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(CarListAdapter.this.activity, CarLocationActivity.class);
                    intent.putExtras(bundle);
                    BaseActivity baseActivity = CarListAdapter.this.activity;
                    // Opens the location screen with the activity's own requestCode, then closes
                    // this list screen.
                    baseActivity.openActivity(intent, baseActivity.requestCode);
                    CarListAdapter.this.activity.finish();
                }
            }
        });
        String sipStatus;
        if (bundle.containsKey("SipStatus")) {
            sipStatus = bundle.getString("SipStatus");
        } else {
            // A missing SipStatus counts as "0". The online option therefore needs both a
            // configured gateway and a status of exactly "1".
            sipStatus = "0";
        }
        // The phone option is always added before the online option. ChoiceDialogListener maps
        // dialog positions 0 and 1 to these actions, so this order must be kept.
        final List contactOptions = new ArrayList();
        if (!driverPhone.equals("")) {
            contactOptions.add("撥打電話");
        }
        if (!NetworkService.sipServerGw.equals("") && sipStatus.equals("1")) {
            contactOptions.add("線上通聯");
        }
        if (contactOptions.size() > 0) {
            callText.setOnClickListener(new CallOptionClickListener(this, contactOptions, driverPhone, bundle));
            callText.setVisibility(View.VISIBLE);
        }
        // The reason line is hidden by default and is shown only in the branch below where contact
        // options exist.
        sipText.setVisibility(View.GONE);
        if (bundle.containsKey("SipReason")) {
            sipReason = bundle.getString("SipReason");
        }
        int color = ContextCompat.getColor(this.activity, R.color.a_colorPurple);
        // With no options, the contact text shows the reason in red instead of a label. Its
        // listener is cleared so a recycled row cannot fire another row's actions.
        if (contactOptions.size() == 0) {
            callText.setOnClickListener(null);
            callText.setText(sipReason);
            callText.setVisibility(View.GONE);
            callText.setVisibility(View.VISIBLE);
            callText.setTextColor(Color.RED);
        } else {
            // When options exist, the contact text keeps its label in the accent color, and the
            // reason moves to the separate line in red.
            callText.setTextColor(color);
            sipText.setText(sipReason);
            sipText.setVisibility(View.VISIBLE);
            sipText.setTextColor(Color.RED);
        }
        return itemView;
    }
}
