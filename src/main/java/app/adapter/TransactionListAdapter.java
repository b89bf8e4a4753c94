/*
 * Renders payment records, each a Bundle of String fields, as list_item_transaction rows. getView
 * copies known keys into local strings, and missing keys stay empty. Each line is shown with its
 * caption only when its value is non-empty. Otherwise it is collapsed with GONE and its text is
 * cleared, so reused rows carry nothing over. setInteractive sets a flag that getView reads to
 * decide whether rows absorb taps with a do-nothing listener. Each row ends with a numbered record
 * label taken from its list position.
 */
package app.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

import java.util.List;

public class TransactionListAdapter extends ArrayAdapter {
	private LayoutInflater inflater = null;
	/**
	 * Refers to the list handed to the superclass; getView reads rows from it by position.
	 */
	public List items = null;
	Activity activity = null;
	/**
	 * False by default, so rows absorb taps until setInteractive(true) is called.
	 */
	boolean interactive = false;
    public TransactionListAdapter ( Activity activity , List items ) {
        super ( activity , R.layout.list_item_transaction , items );
        this.inflater = LayoutInflater.from ( activity );
        this.activity = activity;
        this.items = items;
    }
    /**
     * Affects only rows bound after the call, since getView reads the flag when it fills a row.
     */
    public void setInteractive ( boolean f ) {
        this.interactive = f;
    }
    @Override
    public View getView ( int position , View convertView , ViewGroup parent ) {
        View viewRow = null;
        LinearLayout lnrLayoutRow = null;
        TextView txtTransactionTime , txtPickupAddress , txtDropoffAddress , txtTradeType , txtAmount ,
                txtRefundTime , txtRefundAmount , txtLastFour , txtDetails , txtCardNo , txtRecord;
        Bundle bundle = null;
        String TransactionTime = "" , CombineAddress = "" , Destination = "" , TradeType = "" , Amount = "";
        String LastFour = "" , RefundTradeTime = "" , RefundAmount = "" , Details = "" , CardNo = "",
                PayReason = "";
        if ( convertView == null ) {
            viewRow = inflater.inflate ( R.layout.list_item_transaction , null );
            lnrLayoutRow = ( LinearLayout ) viewRow.findViewById ( R.id.rlTransaction );
            viewRow.setTag ( lnrLayoutRow );
        }
        else {
            viewRow = convertView;
            lnrLayoutRow = ( LinearLayout ) convertView.getTag ();
        }
        txtTransactionTime = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtTransactionTime );
        txtPickupAddress = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtAddress );
        txtDropoffAddress = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtDestination );
        txtTradeType = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtTradeType );
        txtAmount = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtAmount );
        txtRefundTime = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtRefundtime );
        txtRefundAmount = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtRefundAmount );
        txtLastFour = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtLastnumber );
        txtDetails = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtDetails );
        txtCardNo = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtCardID );
        txtRecord = ( TextView ) lnrLayoutRow.findViewById ( R.id.txtRecord );
        // An empty click listener makes the row clickable, so the row consumes taps and the
        // ListView's item click does not fire for it.
        if ( this.interactive == false ) {
            lnrLayoutRow.setOnClickListener ( new View.OnClickListener () {
                public void onClick ( final View view ) {
                }
            } );
        }
        ColorStateList white = null;
        ColorStateList tomato = null;
        Resources.Theme theme = this.activity.getTheme ();
        // Theme-aware getColorStateList needs API 23. The gray list, held in white, colors the
        // fields, and tomato marks the record label.
        if ( Build.VERSION.SDK_INT >= 23 ) {
            white = this.activity.getResources ().getColorStateList (R.color.gray , theme);
            tomato = this.activity.getResources ().getColorStateList (R.color.tomato , theme);
        }
        else {
            white = this.activity.getResources ().getColorStateList (R.color.gray);
            tomato = this.activity.getResources ().getColorStateList ( R.color.tomato );
        }
        txtTransactionTime.setTextColor ( white );
        txtPickupAddress.setTextColor ( white );
        txtDropoffAddress.setTextColor ( white );
        txtTradeType.setTextColor ( white );
        txtAmount.setTextColor ( white );
        txtRefundTime.setTextColor ( white );
        txtRefundAmount.setTextColor ( white );
        txtLastFour.setTextColor ( white );
        txtDetails.setTextColor ( white );
        txtCardNo.setTextColor ( white );
        txtRecord.setTextColor ( tomato );
        // Time, type, amount, last four, card and record are capped at one line and the two
        // addresses at two; refund and details lines are not capped here.
        txtTransactionTime.setMaxLines ( 1 );
        txtPickupAddress.setMaxLines ( 2 );
        txtDropoffAddress.setMaxLines ( 2 );
        txtTradeType.setMaxLines ( 1 );
        txtAmount.setMaxLines ( 1 );
        txtLastFour.setMaxLines ( 1 );
        txtCardNo.setMaxLines ( 1 );
        txtRecord.setMaxLines ( 1 );
        // Each element must be a Bundle; a key that is not present leaves the matching string
        // empty.
        bundle = ( Bundle ) items.get ( position );
        if ( bundle.containsKey ( "TransactionTime" ) ) {
            TransactionTime = bundle.getString ( "TransactionTime" );
        }
        if ( bundle.containsKey ( "CombineAddress" ) ) {
            CombineAddress = bundle.getString ( "CombineAddress" );
        }
        if ( bundle.containsKey ( "Destination" ) ) {
            Destination = bundle.getString ( "Destination" );
        }
        if ( bundle.containsKey ( "TradeType" ) ) {
            TradeType = bundle.getString ( "TradeType" );
        }
        if ( bundle.containsKey ( "Amount" ) ) {
            Amount = bundle.getString ( "Amount" );
        }
        if ( bundle.containsKey ( "LastFour" ) ) {
            LastFour = bundle.getString ( "LastFour" );
        }
        if ( bundle.containsKey ( "RefundTradeTime" ) ) {
            RefundTradeTime = bundle.getString ( "RefundTradeTime" );
        }
        if ( bundle.containsKey ( "RefundAmount" ) ) {
            RefundAmount = bundle.getString ( "RefundAmount" );
        }
        if ( bundle.containsKey ( "Details" ) ) {
            Details = bundle.getString ( "Details" );
        }
        if ( bundle.containsKey ( "CardNo" ) ) {
            CardNo = bundle.getString ( "CardNo" );
        }
        if ( bundle.containsKey ( "PayReason" ) ) {
            PayReason = bundle.getString ( "PayReason" );
        }
        // Code S is shown as 交易成功; any other code is shown as it arrived.
        if ( TradeType.equals ( "S" ) ) {
            TradeType = "交易成功";
        }
        // Each optional line follows the same pattern: labelled text and VISIBLE when the value is
        // non-empty, otherwise empty text and GONE.
        if ( RefundTradeTime.equals ( "" ) == false ) {
            txtRefundTime.setText ( "退款時間:" + RefundTradeTime );
            txtRefundTime.setVisibility ( View.VISIBLE );
        }
        else {
            txtRefundTime.setText ( "" );
        txtRefundTime.setVisibility ( View.GONE );
        }
        if ( RefundAmount.equals ( "" ) == false ) {
            txtRefundAmount.setText ( "退款金額:" + RefundAmount + "元" );
            txtRefundAmount.setVisibility ( View.VISIBLE );
        }
        else {
            txtRefundAmount.setText ( "" );
            txtRefundAmount.setVisibility ( View.GONE );
        }
        if ( TransactionTime.equals ( "" ) == false ) {
            txtTransactionTime.setText ( TransactionTime );
            txtTransactionTime.setVisibility ( View.VISIBLE );
        }
        else {
            txtTransactionTime.setText ( "" );
            txtTransactionTime.setVisibility ( View.GONE );
        }
        if ( CombineAddress.equals ( "" ) == false ) {
            txtPickupAddress.setText ( "上車地點:" + CombineAddress );
            txtPickupAddress.setVisibility ( View.VISIBLE );
        }
        else {
            txtPickupAddress.setText ( "" );
            txtPickupAddress.setVisibility ( View.GONE );
        }
        if ( Destination.equals ( "" ) == false ) {
            txtDropoffAddress.setText ( "下車地點:" + Destination );
            txtDropoffAddress.setVisibility ( View.VISIBLE );
        }
        else {
            txtDropoffAddress.setText ( "" );
            txtDropoffAddress.setVisibility ( View.GONE );
        }
        if ( TradeType.equals ( "" ) == false ) {
            txtTradeType.setText ( TradeType );
            txtTradeType.setVisibility ( View.VISIBLE );
        }
        else {
            txtTradeType.setText ( "" );
            txtTradeType.setVisibility ( View.GONE );
        }
        if ( Amount.equals ( "" ) == false ) {
            // Adds the currency suffix only when it is missing: "120" becomes 金額:120元, and "120元"
            // also shows as 金額:120元.
            if ( Amount.endsWith ( "元" ) == false ) {
                Amount = Amount + "元";
            }
            txtAmount.setText ( "金額:" + Amount );
            txtAmount.setVisibility ( View.VISIBLE );
        }
        else {
            txtAmount.setText ( "" );
            txtAmount.setVisibility ( View.GONE );
        }
        if ( LastFour.equals ( "" ) == false ) {
            txtLastFour.setText ( "末四碼:" + LastFour );
            txtLastFour.setVisibility ( View.VISIBLE );
        }
        else {
            txtLastFour.setText ( "" );
            txtLastFour.setVisibility ( View.GONE );
        }
        // PayReason goes on its own line after any Details. Details "A" with PayReason "B" gives
        // A, a newline, then 事由:B; with empty Details the result is just 事由:B.
        if ( PayReason.equals ( "" ) == false ) {
            if ( Details.equals ( "" ) == false ) {
                Details += "\n";
            }
            Details += "事由:" + PayReason;
        }
        // The details view is given its text, even empty text, but its visibility is not changed
        // here.
        txtDetails.setText ( Details );
        if ( CardNo.equals ( "" ) == false ) {
            txtCardNo.setText ( "卡片號碼 " + CardNo );
            txtCardNo.setVisibility ( View.VISIBLE );
        }
        else {
            txtCardNo.setText ( "" );
            txtCardNo.setVisibility ( View.GONE );
        }
        // Numbered from 1 by position, so the first row reads 交易記錄1.
        txtRecord.setText ( "交易記錄" + String.valueOf ( position + 1 ) );
        return viewRow;
    }
}
