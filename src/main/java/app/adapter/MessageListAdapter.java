/*
 * Shows LookupResult entries in rows that each hold two text views, of which only one is visible.
 * The found view is used when the result's found flag is true, and the not-found view otherwise;
 * either one is given the result's text.
 */
package app.adapter;

import app.util.LookupResult;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter {

	Activity activity;
	private LayoutInflater inflater = null;

	public MessageListAdapter( Activity activity, List list ) {
		super( activity, R.layout.list_item_message, list );
		this.activity = activity;
		inflater = LayoutInflater.from( activity );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		View viewRow = null;
		LinearLayout lnrLayoutRow = null;
		TextView txtLookupDateTimeFound , txtLookupDateTimeNotFound;
		// Items must be LookupResult objects; getItem reads them from the list given to the
		// constructor.
		LookupResult errorcode = ( LookupResult ) getItem( position );
		if ( convertView == null ) {
			viewRow = inflater.inflate( R.layout.list_item_message, null );
			lnrLayoutRow = ( LinearLayout ) viewRow.findViewById( R.id.rowFoundOrNot );
			viewRow.setTag( lnrLayoutRow );
		} else {
			viewRow = convertView;
			lnrLayoutRow = ( LinearLayout ) viewRow.getTag();
		}
		txtLookupDateTimeFound = ( TextView ) lnrLayoutRow.findViewById( R.id.txtLookupDateTimeFound );
		txtLookupDateTimeNotFound = ( TextView ) lnrLayoutRow.findViewById( R.id.txtLookupDateTimeNotFound );
		// The same text goes to whichever view is shown. The other view is set GONE so a recycled
		// row never displays both.
		String dateTime = errorcode.text;
		if ( errorcode.found == true ) {
			txtLookupDateTimeFound.setText( dateTime );
			txtLookupDateTimeFound.setVisibility( View.VISIBLE );
			txtLookupDateTimeNotFound.setVisibility( View.GONE );
		} else {
			txtLookupDateTimeNotFound.setText( dateTime );
			txtLookupDateTimeNotFound.setVisibility( View.VISIBLE );
			txtLookupDateTimeFound.setVisibility( View.GONE );
		}
		return viewRow;
	}
}
