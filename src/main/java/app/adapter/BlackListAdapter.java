/*
 * Renders each Bundle in the list as one blacklisted-taxi row showing fleet, call number, plate
 * and an optional reason, plus a delete button. The row's inner LinearLayout is stored as the
 * view's tag, so recycled rows skip the layout lookup. Delete builds a removal request from the
 * item's "ID" and sends it through the hosting activity, but only when that activity is a
 * BlackTaxiActivity. The static NetworkService.showFleet flag decides whether the fleet line is
 * hidden.
 */
package app.adapter;

import app.util.ClickFeedbackTask;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.BlackTaxiActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.List;

public class BlackListAdapter extends ArrayAdapter{
    private LayoutInflater inflater = null;
    List items = null;
    /**
     * Kept as a plain Activity so the delete handler can check at click time whether it is a
     * BlackTaxiActivity.
     */
    Activity activity;
    public BlackListAdapter(Activity context, List objects) {
        super(context, R.layout.layout_item_blacktaxi, objects);
        this.activity = context;
        inflater = LayoutInflater.from(context);
        items = objects;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        // A null convertView means a fresh row; otherwise the tag set on first inflation gives
        // back the same LinearLayout.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_item_blacktaxi, null);
            layout = (LinearLayout) convertView.findViewById(R.id.layout_h_blacktaxi);
            convertView.setTag(layout);
        }else{
            layout = (LinearLayout) convertView.getTag();
        }
        TextView fleet      = (TextView) layout.findViewById(R.id.tv_fleet_blacktaxi);
        TextView callNo     = (TextView) layout.findViewById(R.id.tv_callno_blacktaxi);
        TextView vehicleID  = (TextView) layout.findViewById(R.id.tv_vehicleid_blacktaxi);
        TextView reasonType = (TextView) layout.findViewById(R.id.tv_reasontype_blacktaxi);
        Button delete       = (Button) layout.findViewById(R.id.btn_delete_blacktaxi);
        // Each element must be a Bundle, or this cast throws ClassCastException; it is final so
        // the delete listener can read it later.
        final Bundle item = (Bundle) items.get(position);
        String text_fleet       =  "";
        String text_callno      = "";
        String text_vehicleid   = "";
        String text_reasontype  = "";

        // A missing key leaves the value as "", so the row shows only the label prefix, e.g.
        // "車隊:".
        if (item.containsKey("Fleet")) {
            text_fleet = item.getString("Fleet");
        }
        if (item.containsKey("CallNo")) {
            text_callno = item.getString("CallNo");
        }
        if (item.containsKey("VehicleID")) {
            text_vehicleid = item.getString("VehicleID");
        }
        if (item.containsKey("ReasonType")) {
            text_reasontype = item.getString("ReasonType");
        }

        fleet.setText("車隊:"+text_fleet);
        if (NetworkService.showFleet == 0) {
            fleet.setVisibility(View.GONE);

        }
        callNo.setText("呼號:"+text_callno);
        vehicleID.setText("車牌:"+text_vehicleid);

        // Both branches set visibility, so a recycled row never keeps the reason line from the
        // item it showed before.
        if (!text_reasontype.equals("")) {
            reasonType.setText("原因:"+text_reasontype);
            reasonType.setVisibility(View.VISIBLE);
        } else {
            reasonType.setVisibility(View.GONE);
        }
        // This listener does nothing, but registering it makes the row clickable, so taps on the
        // row body are taken here and have no effect.
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (activity instanceof BlackTaxiActivity) {
                    BlackTaxiActivity a = (BlackTaxiActivity) activity;
                    (new ClickFeedbackTask(v)).start();
                    if (item!=null && item.containsKey("ID")) {
                        String ID = item.getString("ID");
                        // Fields are separated by "^" and the message ends with "$"; for ID "42"
                        // this yields "%Act=RemoveMyBlackList^ID=42$". With no "ID" key nothing is
                        // sent.
                        String postString = "%Act=RemoveMyBlackList^ID="+ID+"$";
                        a.sendRequest(postString, "請稍後", "正在刪除...");
                    }
                }

            }
        });
        return convertView;

    }



}
