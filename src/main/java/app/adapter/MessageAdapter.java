/*
 * Renders each chat message, held as a Bundle of string fields, as one list row. getView copies
 * the text, sender, creation time and message ID out of the row's Bundle and resets the recycled
 * row views. It then styles the row by sender: this app's own messages sit right, other senders
 * sit left with a role label, and "System" messages are centered. For own messages it counts
 * entries in allMessages, supplied through setAllMessages, to show a read marker.
 */
package app.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.LinphoneService;
import com.zalvenor.calltaxi.service.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MessageAdapter extends ArrayAdapter {
	
	private LayoutInflater  inflater = null;
	/**
	 * Backing list of Bundles, one per row; the same list is given to the ArrayAdapter superclass,
	 * and getView indexes it by position.
	 */
	public List	messages = new ArrayList();
	Activity activity = null;
	/**
	 * Entries scanned by getView to count readers. It stays empty until setAllMessages is called,
	 * and then no read marker appears.
	 */
	List allMessages = new ArrayList();
	boolean selectable = false;
	boolean highlighted = false;
	
	public MessageAdapter(Activity activity, List m) {
		super(activity, R.layout.message_item, m);
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.messages = m;
	}
	
	/**
	 * Cuts the pattern "yyyy/MM/dd HH:mm:ss.SSS" to the input's length so shorter timestamps still
	 * parse, then keeps only HH:mm:ss. For example, a 19-character input parses with "yyyy/MM/dd
	 * HH:mm:ss". Any failure, including input longer than the pattern, returns the input
	 * unchanged.
	 */
	private String formatTime(String str) {
		String dateStr = null;
		try {
			SimpleDateFormat sdfSource = null;
			String 	dtFormat = "yyyy/MM/dd HH:mm:ss.SSS";
			dtFormat = dtFormat.substring(0,str.length());
			sdfSource = new SimpleDateFormat(dtFormat);
			Date date = sdfSource.parse(str);
		    SimpleDateFormat sdfDestination = new SimpleDateFormat("HH:mm:ss");
		    dateStr = sdfDestination.format(date);
		} catch (Exception ex) {
			dateStr = str;
		}
		return dateStr;
	}
	
	public void setAllMessages(List l) {
		this.allMessages = l;
	}

	public View getView(int position,View convertView,ViewGroup parent) {
		View vi=convertView;
		View iconView;
		TextView 	roleView, messageView, createView, readView;
		LinearLayout 	lineView,layoutView;
		
		// A freshly inflated row stores its inner LinearLayout as its tag, so a recycled row
		// reaches it directly; the child views are still looked up on every call.
		if(convertView==null) {
		    vi = inflater.inflate(R.layout.message_item, null);		    
		    lineView = (LinearLayout)vi.findViewById(R.id.line);
		    vi.setTag(lineView);	
		}
		else {
		    lineView = (LinearLayout)vi.getTag();
		}		
		iconView = lineView.findViewById(R.id.message_icon);
		roleView = (TextView)lineView.findViewById(R.id.message_role);
		messageView = (TextView)lineView.findViewById(R.id.message_str); 
		
		readView = (TextView)lineView.findViewById(R.id.message_read); 
		createView = (TextView)lineView.findViewById(R.id.message_createtime); 
		layoutView = (LinearLayout)lineView.findViewById(R.id.linear_message_bg); 
		
		createView.setSingleLine(true);
		
		Bundle b = ((Bundle)messages.get(position));		
		String key;		
		String message = "";
		String createTime = "";
		String actionBy = "";
		String messageIDStr = "";
		
		Iterator<String> iterator = b.keySet().iterator();
		
		String keyVal = "";
		// Only non-empty values are copied, so an absent or empty key leaves the matching local at
		// "".
		while(iterator.hasNext()) {
			key = iterator.next();
			keyVal = b.getString(key);
			
			if(!keyVal.equals("")) {
				if(key.equals("IMEI")) {
					
				}
				if(key.equals("Message")) {
					message = keyVal;
				}
				if(key.equals("APPType")) {
					
				}
				if(key.equals("ActionBy")) {
					actionBy = keyVal;
				}
				if(key.equals("CreateTime")) {
					createTime = keyVal;
				}
				if(key.equals("CallNo")) {
					
				}
				if(key.equals("PassengerName")) {
					
				}
				if(key.equals("PassengerTitle")) {

				}
				if(key.equals("MessageID")) {
					messageIDStr = keyVal;
				}				
			}
		}
		
		
		
		
		ColorStateList orig = null;
		// The getColorStateList overload that takes a theme exists from API 23; older devices use
		// the one without it.
		if(Build.VERSION.SDK_INT >=23) {
			orig = getContext().getResources().getColorStateList(R.color.grey,getContext().getTheme());
		}
		else {
			orig = getContext().getResources().getColorStateList(R.color.grey);
		}
		
		ColorStateList red = null;
		
		if(Build.VERSION.SDK_INT >=23) {
			red = getContext().getResources().getColorStateList(R.color.text_red,getContext().getTheme());
		}
		else {
			red = getContext().getResources().getColorStateList(R.color.text_red);
		}
		
		ColorStateList blue = null;
		
		if(Build.VERSION.SDK_INT >=23) {
			blue = getContext().getResources().getColorStateList(R.color.blue,getContext().getTheme());
		}
		else {
			blue = getContext().getResources().getColorStateList(R.color.blue);
		}
		
		// Rows are recycled, so any state the branches below may change is reset here before
		// styling.
		roleView.setText("");
		roleView.setVisibility(View.GONE);
		iconView.setVisibility(View.VISIBLE);
		readView.setVisibility(View.GONE);
		
		//convert date 
		String newDate = formatTime(createTime);
		
		messageView.setText(message);
		messageView.setTextIsSelectable(true);
		createView.setText(newDate);
		
		if(actionBy.equals(LinphoneService.appType)) {
			
			iconView.setVisibility(View.GONE);
			roleView.setVisibility(View.GONE);
			messageView.setTextColor(Color.BLACK);
			messageView.setBackgroundResource(R.drawable.chat_right_bg);
			messageView.setGravity(Gravity.RIGHT);
			lineView.setGravity(Gravity.RIGHT);
			
			// Entries from other devices that carry a MessageID count toward total, and those
			// whose MessageID is at least this message's ID count as readers (n). For example,
			// other entries with IDs 5, 7 and 9 against this message's 7 give total 3 and n 2, so
			// the label shows the count 2. With only one other entry the count is omitted.
			if(!messageIDStr.equals("")) {
				//count the other members who have read this message
				int messID = Integer.parseInt(messageIDStr);
				int total = 0;
				int n = 0;
				String id = NetworkService.deviceId;
				// The device ID is right-padded with zeros to 15 characters before it is compared
				// with stored IMEI values.
				if(!id.equals("")) {
					while(id.length() <15) {
						id = id + "0";
					}
				}				
				Bundle bb = null;
				
				Iterator<Bundle> iterator3 = allMessages.iterator();
				while(iterator3.hasNext()) {
					bb = iterator3.next();
					if(bb.containsKey("IMEI")) {
						if(bb.containsKey("MessageID")) {
							if(!bb.getString("IMEI").equals(id)) {
								total++;	
								
								if(Integer.parseInt(bb.getString("MessageID")) >= messID){
									n++;
								}
							} 
						}
					}
					
				}				
				if(n>0) {
					//show read number					
					if(total>1) {
						readView.setText("已讀" + String.valueOf(n) + "  ");						
					}
					else {
						readView.setText("已讀" + "  ");
					}
					readView.setVisibility(View.VISIBLE);
				}
				
				
			}
		}
		else {	
			
			if(actionBy.equals("Driver")) {
				roleView.setText("司機");	
			}
			else if(actionBy.equals("BiBiCaller")) {
				roleView.setText("叫車機");
			}
			else if(actionBy.equals("GPSOP")) {
				roleView.setText("客服" + "");
			}
			else {
				roleView.setText("其他");
			}
			roleView.setVisibility(View.VISIBLE);
			messageView.setTextColor(Color.WHITE);
			messageView.setBackgroundResource(R.drawable.round_blue_box);
			messageView.setGravity(Gravity.LEFT);
			lineView.setGravity(Gravity.LEFT);
			
			// "System" overrides the styling just applied: no icon or role label, blue text,
			// centered.
			if(actionBy.equals("System")) {
				iconView.setVisibility(View.GONE);
				roleView.setVisibility(View.GONE);
				roleView.setText("");
				messageView.setTextColor(blue);
				messageView.setBackgroundResource(R.drawable.round_blue_box_bg);
				messageView.setGravity(Gravity.CENTER);	
				lineView.setGravity(Gravity.CENTER);
			}			
		}
		
		if(highlighted) {
			vi.setBackgroundColor(Color.BLACK);
			roleView.setTextColor(red);
			readView.setTextColor(red);
			createView.setTextColor(red);
			
			if(actionBy.equals("System")) {
				messageView.setTextColor(red);
				messageView.setBackgroundResource(R.drawable.blue_round_border);	
			}
		}
		

	    return vi;
	}

}
