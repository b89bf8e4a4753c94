/*
 * Lists fleets from FleetInfo items, showing each fleet's name, phone and service area, and
 * optionally a button that opens the dialer with the fleet's number. The button shows only when
 * setShowCallButton(true) has been called and the fleet has a non-empty phone. A fleet with no
 * phone also hides its phone line.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.FleetInfo;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.List;

public class VehicleListAdapter extends ArrayAdapter {
    Activity activity;
    private LayoutInflater inflater = null;
    /**
     * False by default, which hides the call button on every row.
     */
    boolean showCallButton = false;
     public VehicleListAdapter ( Activity activity , List list ) {
        super ( activity , R.layout.list_item_vehicle , list );
        this.activity = activity;
        this.inflater = LayoutInflater.from ( activity );
    }
     public void setShowCallButton ( boolean f ) {
        this.showCallButton = f;
    }
    @Override
    public View getView ( int position , View convertView , ViewGroup parent ) {
        View viewRow = null;
        LinearLayout lnrLayoutRow = null;
        TextView txtFleet , txtCallNo , txtServiceArea;
        final FleetInfo fleet = ( FleetInfo ) getItem ( position );
        if ( convertView == null ) {
            viewRow = this.inflater.inflate ( R.layout.list_item_vehicle , null );
            lnrLayoutRow = viewRow.findViewById ( R.id.fleet_row );
            viewRow.setTag ( lnrLayoutRow );
        }
        else {
            viewRow = convertView;
            lnrLayoutRow = ( LinearLayout ) viewRow.getTag ();
        }
        txtFleet = ( TextView ) lnrLayoutRow.findViewById ( R.id.fleet );
        txtCallNo = ( TextView ) lnrLayoutRow.findViewById ( R.id.callno );
        txtServiceArea = ( TextView ) lnrLayoutRow.findViewById ( R.id.servicearea );
        Button btnCall = ( Button ) lnrLayoutRow.findViewById ( R.id.ibtnCallOut );
        txtFleet.setText ( fleet.getName () );
        // With showFleet 0 the fleet name line is removed.
        if ( NetworkService.showFleet == 0 ) {
            txtFleet.setVisibility ( View.GONE );
        }
        txtCallNo.setText ( "車隊電話:" + fleet.getPhone () );
        txtServiceArea.setText ( "服務區域:" + fleet.getServiceArea () );
        // The selected state is what lets a TextView with marquee ellipsizing scroll its text.
        txtFleet.setSelected ( true );
        txtCallNo.setSelected ( true );
        txtServiceArea.setSelected ( true );
        if ( showCallButton == false ) {
            btnCall.setVisibility ( View.GONE );
        }
        // An empty phone disables and hides the button and hides the phone line. Otherwise both
        // are restored, which matters for recycled rows.
        if ( fleet.getPhone ().equals ( "" ) ) {
            txtCallNo.setVisibility ( View.GONE );
            btnCall.setEnabled ( false );
            btnCall.setVisibility ( View.GONE );
        }
        else {
            txtCallNo.setVisibility ( View.VISIBLE );
            btnCall.setEnabled ( true );
            btnCall.setVisibility ( showCallButton ? View.VISIBLE : View.GONE );
            btnCall.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View v ) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    Uri tel = Uri.parse ( "tel:" + fleet.getPhone () );
                    Intent intent = new Intent ( Intent.ACTION_DIAL , tel );
                    activity.startActivity ( intent );
                }
            } );
        }
        return viewRow;
    }
}
