/*
 * Binds each order-history entry, a Bundle of String fields, into a list_item_history row and
 * wires the row's click actions back to the hosting screen. getView reads the Bundle's fields into
 * local strings. It composes the vehicle, status, date, address, destination and rating text, then
 * attaches four listeners: open the route screen, rate an unrated order, offer the pickup as a
 * saved place, and call again through the map screen's handler. The listeners act only when the
 * activity given to the constructor is a HistoryActivity, and the two that navigate away finish it
 * afterwards. Each bind re-sets texts, visibility and listeners because ListView reuses row views.
 */
package app.adapter;

import app.util.ClickFeedbackTask;
import app.util.MessageCodes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.HistoryActivity;
import com.zalvenor.calltaxi.activity.HistoryLocusActivity;
import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw ArrayAdapter: each element of items is expected to be a Bundle whose values are Strings,
 * since getView casts it and calls getString on every key.
 */
public class HistoryListAdapter extends ArrayAdapter {
    /**
     * Host screen; getView checks whether it is a HistoryActivity to decide whether the call
     * button stays and whether the click listeners do anything.
     */
    Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Refers to the list passed to the superclass, so items.get(position) in getView reads the
     * same element that ArrayAdapter counts.
     */
    public List items = new ArrayList ();
    /**
     * When true and the entry has a status, the date line shows the status after the appointment
     * time.
     */
    boolean showStatus = false;
     public HistoryListAdapter ( Activity activity , List items ) {
        super ( activity , R.layout.list_item_history , items );
        this.activity = activity;
        this.inflater = LayoutInflater.from ( activity );
        this.items = items;
    }
    /**
     * Returns the row for position. It reuses convertView when one is given, finds child views
     * through the row layout stored as its tag, then fills them from the Bundle at that position.
     */
    @Override
    public View getView ( final int position , View convertView , ViewGroup parent ) {
        View viewRow = null;
        LinearLayout lnrLayoutOutterRow = null;
        LinearLayout lnrLayoutRow = null;
        TextView txtDate , txtRemainTime , txtVehicle , txtStatus;
        final TextView txtAddress;
        TextView txtDestination , txtTaxiType , txtPassengerComment , txtReviewCaption;
        RatingBar rbCommentLevel;
        Button btnCall;
        String key = "" , value = "";
        // Address parts default to empty so that missing or empty fields add nothing to the joined
        // address.
        String AddrMemo = "" , Town = "" , County = "" , Street = "" , PSection = "" , Lane = "" , Alley = "" , RoadNo = "";
        ColorStateList white = null;
        // A fresh inflate stores the historyRow layout as the view's tag, and a recycled view gets
        // it back from the tag, so both paths look up children the same way.
        if ( convertView == null ) {
            viewRow = this.inflater.inflate ( R.layout.list_item_history , null );
            lnrLayoutRow = viewRow.findViewById ( R.id.historyRow );
            viewRow.setTag ( lnrLayoutRow );
        }
        else {
            viewRow = convertView;
            lnrLayoutRow = ( LinearLayout ) viewRow.getTag ();
        }
        lnrLayoutOutterRow = ( LinearLayout ) lnrLayoutRow.findViewById ( R.id.historyOutterLayout );
        txtDate = ( TextView ) lnrLayoutRow.findViewById ( R.id.historyDate );
        txtRemainTime = ( TextView ) lnrLayoutRow.findViewById ( R.id.pickuptime );
        txtVehicle = ( TextView ) lnrLayoutRow.findViewById ( R.id.tvVehicleNo );
        txtStatus = ( TextView ) lnrLayoutRow.findViewById ( R.id.taxiStatus );
        txtAddress = ( TextView ) lnrLayoutRow.findViewById ( R.id.tvAddress );
        txtDestination = ( TextView ) lnrLayoutRow.findViewById ( R.id.tvDes );
        txtTaxiType = ( TextView ) lnrLayoutRow.findViewById ( R.id.taxiType );
        txtReviewCaption = ( TextView ) lnrLayoutRow.findViewById ( R.id.reviewCaption );
        txtPassengerComment = ( TextView ) lnrLayoutRow.findViewById ( R.id.passengerComment );
        rbCommentLevel = ( RatingBar ) lnrLayoutRow.findViewById ( R.id.ratingBar );
        btnCall = ( Button ) lnrLayoutRow.findViewById ( R.id.ibtnCall );
        // getColorStateList with a Theme argument exists only from API 23; earlier releases use
        // the one-argument form. The gray list, held in white, colors every detail text.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            white = getContext ().getResources ().getColorStateList ( R.color.gray , getContext ().getTheme () );
        }
        else {
            white = getContext ().getResources ().getColorStateList ( R.color.gray );
        }
        txtVehicle.setTextColor ( white );
        txtStatus.setTextColor ( white );
        txtTaxiType.setTextColor ( white );
        txtAddress.setTextColor ( white );
        txtDestination.setTextColor ( white );
        txtPassengerComment.setTextColor ( white );
        // Date, vehicle, status, type and comment may wrap to two lines, while the pickup and
        // destination addresses stay on one.
        txtDate.setMaxLines ( 2 );
        txtVehicle.setMaxLines ( 2 );
        txtStatus.setMaxLines ( 2 );
        txtTaxiType.setMaxLines ( 2 );
        txtAddress.setSingleLine ( true );
        txtDestination.setSingleLine ( true );
        txtPassengerComment.setMaxLines ( 2 );
        // Each element must be a Bundle, and every value in it is read with getString.
        final Bundle item = ( Bundle ) items.get ( position );
        String AppointDT = "" , CallNo = "" , VehicleID = "" , CurrStatus = "" , Fleet = "";
        String DestAddr = "" , PassengerComment = "" , Score = "";
        for ( Object objKey : item.keySet () ) {
            key = ( String ) objKey;
            value = item.getString ( key );
            // Only row 0 logs its fields, once for each bind of that row.
            if ( position == 0 ) {
                NetworkService.log ( key , value );
            }
            // Empty values are skipped, so a blank field keeps its empty default instead of
            // gaining a suffix: Lane "" stays "" rather than becoming "巷".
            if ( value.equals ( "" ) == false ) {
                if ( key.equals ( "CallNo" ) ) {
                    CallNo = value;
                }
                if ( key.equals ( "VehicleID" ) ) {
                    // Wrapped in parentheses to follow the call number: CallNo "12" and VehicleID
                    // "AB" display as 隊編:12(AB).
                    VehicleID = "(" + value + ")";
                }
                if ( key.equals ( "Fleet" ) ) {
                    Fleet = value;
                }
                if ( key.equals ( "CurrStatus" ) ) {
                    CurrStatus = value;
                }
                if ( key.equals ( "AppointDT" ) ) {
                    AppointDT = value;
                }
                if ( key.equals ( "County" ) ) {
                    County = value;
                }
                if ( key.equals ( "Town" ) ) {
                    Town = value;
                }
                if ( key.equals ( "Street" ) ) {
                    Street = value;
                }
                // Section, lane, alley and road number get their address suffixes here so that
                // they can be joined directly in order below.
                if ( key.equals ( "PSection" ) ) {
                    PSection = value + "段";
                }
                if ( key.equals ( "Lane" ) ) {
                    Lane = value + "巷";
                }
                if ( key.equals ( "Alley" ) ) {
                    Alley = value + "弄";
                }
                if ( key.equals ( "RoadNo" ) ) {
                    RoadNo = value + "號";
                }
                if ( key.equals ( "AddrMemo" ) ) {
                    AddrMemo = value;
                }
                if ( key.equals ( "PassengerComment" ) ) {
                    PassengerComment = value;
                }
                if ( key.equals ( "Score" ) ) {
                    Score = value;
                }
                if ( key.equals ( "DestAddr" ) ) {
                    DestAddr = value;
                }
            }
        }
        // With showFleet 0 the fleet name is left out of the vehicle line.
        if ( NetworkService.showFleet == 0 ) {
            txtVehicle.setText ( "隊編:" + CallNo + VehicleID );
        }
        else {
            txtVehicle.setText ( "車隊:" + Fleet + "    隊編:" + CallNo + VehicleID );
        }
        // The status line always carries its label, even when CurrStatus is empty; the cancelled
        // case below may hide it.
        txtStatus.setText ( "狀態:" + CurrStatus );
        if ( CurrStatus.equals ( "" ) == false && showStatus == true ) {
            txtDate.setText ( AppointDT + "  " + CurrStatus );
        }
        else {
            txtDate.setText ( AppointDT );
        }
        txtTaxiType.setVisibility ( View.GONE );
        // Parts are joined without separators: PSection "4" and RoadNo "10" end the address with
        // 4段10號.
        String sAddress = County + Town + Street + PSection + Lane + Alley + RoadNo;
        // AddrMemo is appended only when no street-level part exists, so an address given only by
        // county, town and a memo still shows the memo.
        if ( Street.equals ( "" ) && PSection.equals ( "" ) && Lane.equals ( "" ) && Alley.equals ( "" ) && RoadNo.equals ( "" ) ) {
            if ( AddrMemo.equals ( "" ) == false ) {
                sAddress += "(" + AddrMemo + ")";
            }
        }
        txtAddress.setText ( sAddress );
        if ( DestAddr.equals ( "" ) == false ) {
            txtDestination.setText ( DestAddr );
            txtDestination.setVisibility ( View.VISIBLE );
        }
        else {
            // INVISIBLE keeps the destination line's space in the layout, unlike GONE.
            txtDestination.setVisibility ( View.INVISIBLE );
        }
        if ( PassengerComment.equals ( "" ) == false ) {
            txtPassengerComment.setVisibility ( View.VISIBLE );
            txtPassengerComment.setText ( PassengerComment );
        }
        else {
            txtPassengerComment.setVisibility ( View.GONE );
        }
        // A scored order shows stars and a numeric caption: Score "4" sets the bar to 4 and the
        // caption to 4.0. Clearing the click listener stops a recycled row from keeping the rating
        // prompt's handler.
        if ( Score.equals ( "" ) == false ) {
            rbCommentLevel.setRating ( Integer.parseInt ( Score ) );
            rbCommentLevel.setVisibility ( View.VISIBLE );
            txtReviewCaption.setTextColor ( white );
            txtReviewCaption.setVisibility ( View.VISIBLE );
            txtReviewCaption.setText ( String.valueOf ( Double.parseDouble ( Score ) ) );
            txtReviewCaption.setOnClickListener ( null );
        }
        else {
            // Unscored orders hide the stars and show a purple rating prompt instead.
            rbCommentLevel.setVisibility ( View.GONE );
            txtReviewCaption.setText ( "去評價>" );
            txtReviewCaption.setTextColor ( ContextCompat.getColor ( activity , R.color.purple ) );
            // The prompt sends fleet, CallNo, JobID and AppointDT from the same Bundle, with -1 as
            // the last argument, to HistoryActivity.showScore. A missing key becomes an empty
            // string.
            txtReviewCaption.setOnClickListener ( new View.OnClickListener () {
                public void onClick ( final View view ) {
                    new ClickFeedbackTask ( view ).start ();
                    HistoryActivity d = null;
                    if ( activity != null ) {
                        if ( activity instanceof HistoryActivity ) {
                            d = ( HistoryActivity ) activity;
                            String sCurrStatus = "";
                            String sFleet = "" , sJobID = "" , sCalloutNo = "" , sAppointDT = "";
                            if ( item.containsKey ( "CurrStatus" ) ) {
                                sCurrStatus = item.getString ( "CurrStatus" );
                            }
                            if ( item.containsKey ( "Fleet" ) ) {
                                sFleet = item.getString ( "Fleet" );
                            }
                            if ( item.containsKey ( "JobID" ) ) {
                                sJobID = item.getString ( "JobID" );
                            }
                            if ( item.containsKey ( "CallNo" ) ) {
                                sCalloutNo = item.getString ( "CallNo" );
                            }
                            if ( item.containsKey ( "AppointDT" ) ) {
                                sAppointDT = item.getString ( "AppointDT" );
                            }
                            d.showScore ( sFleet , sCalloutNo , sJobID , sAppointDT , -1 );
                        }
                    }
                }
            } );
        }
        // A status containing 取消 marks a cancelled order. The outer layout is hidden but keeps its
        // space, the date line shows the status instead of the time, and the separate status line
        // is removed. The else branch restores both for recycled rows.
        if ( CurrStatus.indexOf ( "取消" ) != -1 ) {
            lnrLayoutOutterRow.setVisibility ( View.INVISIBLE );
            txtDate.setText ( CurrStatus );
            txtStatus.setVisibility ( View.GONE );
        }
        else {
            lnrLayoutOutterRow.setVisibility ( View.VISIBLE );
            txtStatus.setVisibility ( View.VISIBLE );
        }
        // The call-again button is hidden when the host is missing or is not a HistoryActivity.
        if ( activity != null ) {
            if ( activity instanceof HistoryActivity == false ) {
                btnCall.setVisibility ( View.GONE );
            }
        }
        else {
            btnCall.setVisibility ( View.GONE );
        }
        // Tapping the row opens HistoryLocusActivity with every field of the entry as extras,
        // through the host's openActivity and requestCode, then finishes the history screen.
        lnrLayoutRow.setOnClickListener ( new View.OnClickListener () {
            public void onClick ( final View view ) {
                new ClickFeedbackTask ( view ).start ();
                String key;
                HistoryActivity d = null;
                if ( activity != null ) {
                    if ( activity instanceof HistoryActivity ) {
                        d = ( HistoryActivity ) activity;
                        key = ( item.containsKey ( "CurrStatus" ) ? item.getString ( "CurrStatus" ) : "" );
                        // cancelled orders have no route to show
                        if ( key.indexOf ( "取消" ) != -1 ) {
                            return;
                        }
                        final HistoryActivity historyActivity = d;
                        final Intent intent = new Intent ();
                        intent.setClass ( historyActivity , HistoryLocusActivity.class );
                        intent.putExtras ( item );
                        historyActivity.openActivity ( intent , historyActivity.requestCode );
                        historyActivity.finish ();
                    }
                }
            }
        } );
        // Tapping the time field rebuilds the pickup address, here always followed by AddrMemo in
        // parentheses, and offers it with its coordinates to showAddPlaceDialog.
        txtRemainTime.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                HistoryActivity d = null;
                if ( activity instanceof HistoryActivity ) {
                    d = ( HistoryActivity ) activity;
                    String key;
                    String county = "" , town = "" , street = "" , psection = "" , lane = "" , alley = "" , roadno = "" , AddrMemo = "";
                    String Lon = "" , Lat = "";
                    for ( Object objKey : item.keySet () ) {
                        key = ( String ) objKey;
                        String value = item.getString ( key );
                        if ( value.equals ( "" ) == false ) {
                            if ( key.equals ( "County" ) ) {
                                county = value;
                            }
                            if ( key.equals ( "Town" ) ) {
                                town = value;
                            }
                            if ( key.equals ( "Street" ) ) {
                                street = value;
                            }
                            if ( key.equals ( "PSection" ) ) {
                                psection = value + "段";
                            }
                            if ( key.equals ( "Lane" ) ) {
                                lane = value + "巷";
                            }
                            if ( key.equals ( "Alley" ) ) {
                                alley = value + "弄";
                            }
                            if ( key.equals ( "RoadNo" ) ) {
                                roadno = value + "號";
                            }
                            if ( key.equals ( "AddrMemo" ) ) {
                                AddrMemo = "(" + value + ")";
                            }
                            // Lat and Lon are copied while scanning any non-empty field, so they
                            // are picked up as long as the Bundle holds at least one non-empty
                            // value.
                            if ( item.containsKey ( "Lon" ) ) {
                                Lon = item.getString ( "Lon" );
                            }
                            if ( item.containsKey ( "Lat" ) ) {
                                Lat = item.getString ( "Lat" );
                            }
                        }
                    }
                    final HistoryActivity frmActivity = d;
                    String addr = county + town + street + psection + lane + alley + roadno + AddrMemo;
                    // Coordinates are stored as text: Lat "25.03" parses to 25.03.
                    double lat = Double.parseDouble ( Lat );
                    double lon = Double.parseDouble ( Lon );
                    String addrMemo = AddrMemo;
                    LatLng latlng = new LatLng ( lat, lon );
                    frmActivity.showAddPlaceDialog ( addr , latlng , addrMemo );
                }
            }
        } );
        // Call again: posts the entry Bundle to the map screen's handler as CALL_FROM_HISTORY,
        // then finishes the history screen.
        btnCall.setOnClickListener ( new View.OnClickListener () {
            public void onClick ( final View view ) {
                new ClickFeedbackTask ( view ).start ();
                HistoryActivity d = null;
                if ( activity != null ) {
                    if ( activity instanceof HistoryActivity ) {
                        d = ( HistoryActivity ) activity;
                        // Shadows the adapter's activity field with the cast host for the rest of
                        // this listener.
                        final HistoryActivity activity = d;
                        final Socket socket = NetworkService.socket;
                        String County = "" , Town = "";
                        String Street = "";
                        String PSection = "";
                        String Lane = "";
                        String Alley = "";
                        String RoadNo = "";
                        String AddrMemo = "";
                        String Lon = "";
                        String Lat = "";
                        if ( item.containsKey ( "County" ) ) {
                            County = item.getString ( "County" );
                        }
                        if ( item.containsKey ( "Town" ) ) {
                            Town = item.getString ( "Town" );
                        }
                        if ( item.containsKey ( "Street" ) ) {
                            Street = item.getString ( "Street" );
                        }
                        if ( item.containsKey ( "PSection" ) ) {
                            PSection = item.getString ( "PSection" );
                        }
                        if ( item.containsKey ( "Lane" ) ) {
                            Lane = item.getString ( "Lane" );
                        }
                        if ( item.containsKey ( "Alley" ) ) {
                            Alley = item.getString ( "Alley" );
                        }
                        if ( item.containsKey ( "RoadNo" ) ) {
                            RoadNo = item.getString ( "RoadNo" );
                        }
                        if ( item.containsKey ( "Lon" ) ) {
                            Lon = item.getString ( "Lon" );
                        }
                        if ( item.containsKey ( "Lat" ) ) {
                            Lat = item.getString ( "Lat" );
                        }
                        if ( item.containsKey ( "AddrMemo" ) ) {
                            AddrMemo = item.getString ( "AddrMemo" );
                        }
                        // hand the order back to the map screen to call again
                        if ( MapsActivity.handler != null ) {
                            // A failure while posting is swallowed, so finish() below still runs.
                            try {
                                final Message message = new Message ();
                                message.what = MessageCodes.CALL_FROM_HISTORY;
                                // The receiver gets the same Bundle object that backs this row.
                                message.obj = item;
                                MapsActivity.handler.sendMessage ( message );
                            }
                            catch ( Exception ex ) {
                            }
                        }
                        activity.finish ();
                    }
                }
            }
        } );
        // The returned view is the one whose tag holds the row layout, whether it was just
        // inflated or recycled.
        return viewRow;
    }
}
