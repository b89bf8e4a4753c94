/*
 * Binds each coupon Bundle to a row showing name, number, amount, a date range and an optional
 * per-person usage limit. The row's LinearLayout is cached as the view tag for reuse. Every text
 * field is cleared first and then filled only for keys that are present, so a recycled row never
 * shows data from the coupon it held before.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends ArrayAdapter {
	private LayoutInflater inflater=null;
	/**
	 * This initial empty list is replaced by the constructor argument, so the adapter reads the
	 * same list it was given.
	 */
	List items = new ArrayList<Bundle>() ;
	public CouponAdapter(Context context, List objects) {
		super(context,R.layout.layout_item_coupon, objects);		
		inflater = LayoutInflater.from(context);	
		items = objects;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LinearLayout layout;        
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_item_coupon, null);
            layout = (LinearLayout) convertView.findViewById(R.id.layout_h_coupon);
           
            convertView.setTag(layout);
        }else{        
            layout = (LinearLayout) convertView.getTag();
        }
        
        TextView tv_name 		= (TextView) layout.findViewById(R.id.coupon_name);
        TextView tv_couponNo 	= (TextView) layout.findViewById(R.id.coupon_No);
        TextView tv_amount 		= (TextView) layout.findViewById(R.id.coupon_amount);
        TextView tv_date 		= (TextView) layout.findViewById(R.id.coupon_date);
        TextView tv_maxcount 	= (TextView) layout.findViewById(R.id.coupon_maxcount);
        
		// Clearing first matters because each field below is set only when its key exists.
		tv_name.setText("");
		tv_couponNo.setText("");
    	tv_amount.setText("");
 		tv_date.setText("");
 		tv_maxcount.setText("");
 		
 		Bundle couponData = (Bundle) items.get(position);
    	String name = "";
    	String couponNo = "";
    	String amount = "";
    	String startDate = "";
    	String endDate = "";
    	String maxCount = "";
    	
        if (couponData.containsKey("CouponName")) {
        	name = couponData.getString("CouponName");
    		tv_name.setText(name);
        }
        if (couponData.containsKey("CouponNo")) {
        	couponNo = couponData.getString("CouponNo");
    		tv_couponNo.setText( "編號:" + couponNo);
		}
        if (couponData.containsKey("CouponAmount")) {
			amount = couponData.getString("CouponAmount");
			tv_amount.setText( "優惠金額:" + amount);
        }
        // The end date is appended only when a start date exists, giving two lines such as
        // "起始日:A\r\n截止日:B"; an ExpirationDate with no StartDate is not shown.
        if (couponData.containsKey("StartDate")) {
        	startDate = couponData.getString("StartDate");
 			tv_date.setText( "起始日:" + startDate );
 			if (couponData.containsKey("ExpirationDate")) {
 				endDate = couponData.getString("ExpirationDate");
 				tv_date.append("\r\n" + "截止日:" + endDate);
 			}
        }
        // The limit stays hidden unless MaxCount parses to a positive int: "3" shows "個人最多使用張數:3",
        // while "0", "-1" or "abc" keep it hidden. The parse error is swallowed.
        tv_maxcount.setVisibility(View.GONE);
        if (couponData.containsKey("MaxCount")) {
        	maxCount = couponData.getString("MaxCount");
        	try {
	        	int numCount = Integer.parseInt(maxCount);
	        	if (numCount > 0) {
	        		tv_maxcount.setText("個人最多使用張數:" + numCount);
	        		tv_maxcount.setVisibility(View.VISIBLE);
	        	}
        	}catch (Exception e) {
        	}
        }
		return convertView;
	}	
	
}
