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
    com.zalvenor.calltaxi.activity.BaseActivity activity;
    private LayoutInflater inflater = null;
    public List items = new ArrayList();

    public CarListAdapter(com.zalvenor.calltaxi.activity.BaseActivity baseActivity, List items) {
        super(baseActivity, R.layout.item_car_address, items);
        this.activity = baseActivity;
        this.inflater = LayoutInflater.from(baseActivity);
        this.items = items;
    }

    final void callPhone(final String str) {
        this.activity.showConfirmDialog(R.drawable.dialog_icon_confirm, "聯絡司機", "司機電話僅限本次載客聯絡之用，不得有違反個資法規之騷擾司機的行為，違者將依相關法規保留追訴權，提起訴訟。", "關閉", "撥打", null, new TagClickListener() {
            public void onClick(View view) {
                super.onClick(view);
                Uri parse = Uri.parse("tel:" + str);
                CarListAdapter.this.activity.startActivity(new Intent("android.intent.action.DIAL", parse));
            }
        });
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        LinearLayout linearLayout;
        View view2;
        if (view == null) {
            view2 = this.inflater.inflate(R.layout.item_car_address, null);
            linearLayout = (LinearLayout) view2.findViewById(R.id.itemCarAddrLL);
            view2.setTag(linearLayout);
        } else {
            linearLayout = (LinearLayout) view.getTag();
            view2 = view;
        }
        TextView textView3 = (TextView) linearLayout.findViewById(R.id.txCarAddress);
        TextView textView4 = (TextView) linearLayout.findViewById(R.id.txGoToDest);
        TextView textView5 = (TextView) linearLayout.findViewById(R.id.txCarAppoint);
        TextView textView6 = (TextView) linearLayout.findViewById(R.id.txCarFleet);
        TextView textView7 = (TextView) linearLayout.findViewById(R.id.txCarStatus);
        TextView textView8 = (TextView) linearLayout.findViewById(R.id.txPhoneCall);
        TextView textView9 = (TextView) linearLayout.findViewById(R.id.txPhoneSip);
        ColorStateList colorStateList;
        if (Build.VERSION.SDK_INT >= 23) {
            colorStateList = getContext().getResources().getColorStateList(R.color.array_black, getContext().getTheme());
        } else {
            colorStateList = getContext().getResources().getColorStateList(R.color.array_black);
        }
        textView6.setTextColor(colorStateList);
        textView7.setTextColor(colorStateList);
        textView3.setTextColor(colorStateList);
        textView4.setTextColor(colorStateList);
        textView5.setMaxLines(2);
        textView6.setMaxLines(2);
        textView7.setMaxLines(2);
        textView3.setSingleLine(true);
        textView4.setSingleLine(true);
        textView8.setText("聯絡司機");
        textView9.setText("線上通聯");
        final Bundle bundle = (Bundle) this.items.get(i);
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
        if (bundle != null) {
            fleet = bundle.containsKey("Fleet") ? bundle.getString("Fleet") : "";
            callNo = bundle.containsKey("CallNo") ? bundle.getString("CallNo") : "";
            if (bundle.containsKey("VehicleID")) {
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
            String tableName = "CallHistory" + NetworkService.phoneNumber;
            String sql = "SELECT * FROM " + tableName + " WHERE JobID = '" + String.valueOf(jobId).replace("'", "''") + "' ORDER BY AppointDT DESC";
            List rows = new ArrayList();
            Cursor cursor = DatabaseHelper.query(this.activity, sql);
            int count = cursor.getCount();
            cursor.moveToFirst();
            while (cursor.getPosition() != count) {
                Bundle row = new Bundle();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String columnName = cursor.getColumnName(column);
                    row.putString(columnName, BaseActivity.readColumn(cursor, columnName, column));
                }
                rows.add(row);
                cursor.moveToNext();
            }
            cursor.close();
            DatabaseHelper.close();
            if (rows.size() > 0) {
                Bundle bundle2 = (Bundle) rows.get(0);
                if (bundle2.containsKey("DestAddr")) {
                    destination = bundle2.getString("DestAddr");
                }
            }
        }
        if (NetworkService.showFleet == 0) {
            textView6.setText("隊編:" + callNo + vehicleId);
        } else {
            textView6.setText("車隊:" + fleet + "    隊編:" + callNo + vehicleId);
        }
        textView6.setVisibility(View.VISIBLE);
        textView7.setText("狀態:" + status);
        textView3.setText(address);
        if (!destination.equals("")) {
            textView4.setText(destination);
            textView4.setVisibility(View.VISIBLE);
        } else {
            textView4.setVisibility(View.INVISIBLE);
        }
        if (!appointTime.equals("")) {
            textView5.setText(appointTime);
        } else {
            textView5.setText("");
        }
        linearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String str;
                if (bundle.containsKey("JobID")) {
                    str = bundle.getString("JobID");
                } else {
                    str = "";
                }
                if (!str.equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(CarListAdapter.this.activity, CarLocationActivity.class);
                    intent.putExtras(bundle);
                    BaseActivity baseActivity = CarListAdapter.this.activity;
                    baseActivity.openActivity(intent, baseActivity.requestCode);
                    CarListAdapter.this.activity.finish();
                }
            }
        });
        String sipStatus;
        if (bundle.containsKey("SipStatus")) {
            sipStatus = bundle.getString("SipStatus");
        } else {
            sipStatus = "0";
        }
        final List arrayList = new ArrayList();
        if (!driverPhone.equals("")) {
            arrayList.add("撥打電話");
        }
        if (!NetworkService.sipServerGw.equals("") && sipStatus.equals("1")) {
            arrayList.add("線上通聯");
        }
        if (arrayList.size() > 0) {
            textView8.setOnClickListener(new CallOptionClickListener(this, arrayList, driverPhone, bundle));
            textView8.setVisibility(View.VISIBLE);
        }
        textView9.setVisibility(View.GONE);
        if (bundle.containsKey("SipReason")) {
            sipReason = bundle.getString("SipReason");
        }
        int color = ContextCompat.getColor(this.activity, R.color.a_colorPurple);
        if (arrayList.size() == 0) {
            textView8.setOnClickListener(null);
            textView8.setText(sipReason);
            textView8.setVisibility(View.GONE);
            textView8.setVisibility(View.VISIBLE);
            textView8.setTextColor(Color.RED);
        } else {
            textView8.setTextColor(color);
            textView9.setText(sipReason);
            textView9.setVisibility(View.VISIBLE);
            textView9.setTextColor(Color.RED);
        }
        return view2;
    }
}
