/*
 * Shows each saved card Bundle as a row with a masked 16-digit number, card type, issuer and
 * default-card state. It also has buttons to make a card the default or to remove it. Both actions
 * build a "%Act=TapPay" request from the Bundle's CardID, Bincode and LastFour and send it through
 * the host, but only when the host is a DirectPayAllCardActivity. Removal first passes through a
 * confirmation dialog, and its request is built only inside the dialog's listener. The row's
 * LinearLayout is cached as the view tag, and the returned view is the recycled or newly inflated
 * outer view.
 */
package app.adapter;

import app.util.TagClickListener;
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
import com.zalvenor.calltaxi.activity.DirectPayAllCardActivity;

import java.util.ArrayList;
import java.util.List;

public class CreditCardAdapter extends ArrayAdapter {
	private LayoutInflater inflater=null;
	List items = new ArrayList<Bundle>() ;
	Activity activity;
	public CreditCardAdapter(Activity context, List objects) {
		super(context,R.layout.layout_item_creditcard, objects);
		this.activity = context;
		inflater = LayoutInflater.from(context);	
		items = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LinearLayout layout;
		View view;
		// The outer view is what gets returned; the tagged LinearLayout is only used to find the
		// child views.
		if(convertView == null){
			view = inflater.inflate(R.layout.layout_item_creditcard, null);
			layout = (LinearLayout) view.findViewById(R.id.item_creditcard);
			view.setTag(layout);
		}else{        
			view = convertView;
			layout = (LinearLayout) convertView.getTag();
		}
		
		TextView tv_carno = (TextView) layout.findViewById(R.id.tv_carno_cc);
		TextView tv_cartype = (TextView) layout.findViewById(R.id.tv_cartype_cc);
		TextView tv_issuer = (TextView) layout.findViewById(R.id.tv_issuer_cc);
		TextView tv_status = (TextView) layout.findViewById(R.id.tv_status_cc);
		View btn_rm = layout.findViewById(R.id.view_rm_cc);
		View v_select = layout.findViewById(R.id.view_select_cc);

		Button btn_select = (Button) layout.findViewById(R.id.btn_select_cc);
		Button btn_ds = (Button) layout.findViewById(R.id.btn_def_cc);

		// Declared final so the click listeners can read the same card's fields when the user
		// taps.
		final Bundle cardData = (Bundle) items.get(position);
		String bincode = "";
        String lastfour = "";
        String type = "";
        String issuer = "";
		String defCard = "";
        if (cardData.containsKey("Bincode")) {
        	bincode =  cardData.getString("Bincode");
        }
        if (cardData.containsKey("LastFour")) {
        	lastfour =  cardData.getString("LastFour");
        }
        if (cardData.containsKey("Type")) {
        	type = cardData.getString("Type");
        }
        if (cardData.containsKey("Issuer")) {
        	issuer = cardData.getString("Issuer");
        }
        if (cardData.containsKey("DefaultCard")) {
        	defCard = cardData.getString("DefaultCard");
        }
        
        // Padding to 12 and 4 characters means the substrings below never go out of range, and
        // substring(0,12) and substring(0,4) cut off anything longer. For example, Bincode
        // "424242" becomes "424242******"; with LastFour "4242" the groups are "4242 - 42** - ****
        // - 4242".
        while (bincode.length()<12) {
        	bincode += "*";
        }
        while (lastfour.length()<4) {
        	lastfour += "*";
        }
        String sfs = bincode.substring(0,12) +  lastfour.substring(0,4);
        String  ps1 =sfs.substring(0, 4);
    	String  ps2 =sfs.substring(4, 8);
    	String  ps3 = sfs.substring(8, 12);
    	String  ps4 = sfs.substring(12, 16);
    	String out = "卡號" + "  " + ps1 + " - " + ps2 + " - " + ps3 + " - " + ps4;
        
        tv_carno.setText(out);
		if (type.length() > 0) {
			tv_cartype.setText(type);
			tv_cartype.setVisibility(View.VISIBLE);
		} else {
			tv_cartype.setVisibility(View.GONE);
		}
        
        // The current padding is read here and set again unchanged after the visibility changes
        // below.
        int lpl = layout.getPaddingLeft();
        int lpt = layout.getPaddingTop();
        int lpr = layout.getPaddingRight();
        int lpb = layout.getPaddingBottom();
        String ss = "發卡銀行  " + issuer;
        tv_issuer.setText(ss);
        
        // Only the exact string "0" counts as not default: it shows the set-default button and
        // hides the selected marker. Any other value, including a missing key (""), marks the card
        // as default; the set-default button is then INVISIBLE, so it keeps its space. btn_select
        // is visible in both cases.
        if (defCard.equals("0")) {
        	btn_select.setVisibility(View.VISIBLE);
        	btn_ds.setVisibility(View.VISIBLE);
			v_select.setVisibility(View.GONE);
        } else {
			btn_select.setVisibility(View.VISIBLE);
			btn_ds.setVisibility(View.INVISIBLE);
			v_select.setVisibility(View.VISIBLE);
        }
        layout.setPadding(lpl, lpt, lpr, lpb);
        // A no-op listener that makes the row clickable, so taps on the row body do nothing.
        layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		// Fields are read again from the Bundle at click time, and nothing is sent unless CardID,
		// Bincode and LastFour are all non-empty. Unlike the black list, feedback runs even when
		// the host is a different activity.
		btn_ds.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				(new ClickFeedbackTask(v)).start();
	        	if (activity instanceof DirectPayAllCardActivity) {
	        		String cardid = "";
	        		String bincode = "";
	        		String lastfour = "";
	        		if (cardData.containsKey("CardID")) {
	        			cardid = cardData.getString("CardID");
	        		}
	        		if (cardData.containsKey("Bincode")) {
	        			bincode = cardData.getString("Bincode");
	        		}
	        		if (cardData.containsKey("LastFour")) {
	        			lastfour = cardData.getString("LastFour");
	        		}
	        		if (cardid.length()>0 && bincode.length()>0 && lastfour.length()>0) {                        
						// For example, CardID "7", Bincode "424242" and LastFour "4242" give
						// "%Act=TapPay^SubAct=DirectPay_SetDefaultCard^CardID=7^Bincode=424242^LastFour=4242$".
						String postString = 
								"%Act=TapPay" +
								"^" + "SubAct=DirectPay_SetDefaultCard" +
						        "^" + "CardID=" + cardid + 
						        "^" + "Bincode=" + bincode + 
						        "^" + "LastFour=" + lastfour +				        
					        	"$";
						((DirectPayAllCardActivity) activity).sendRequest(postString, "請稍後", "處理中...");     
	        		}
				}
	        }
	    });

		// Tapping remove only opens a dialog; the request is built inside the TagClickListener
		// passed to it, so nothing is sent until that listener fires.
		btn_rm.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	(new ClickFeedbackTask(v)).start();
	        	if (activity instanceof DirectPayAllCardActivity) {
	    			((DirectPayAllCardActivity) activity).showConfirmDialog(R.drawable.ic_pagination_dialog, "", "確定刪除此張信用卡?", "取消", "確定", null, new TagClickListener(){
	    		    	@Override
	    		        public void onClick(View view){
	    		    		super.onClick(view);
	    		        	String cardid = "";
	    		        	String bincode = "";
	    		        	String lastfour = "";
	    		        	if (cardData.containsKey("CardID")) {
	    		        		cardid = cardData.getString("CardID");
	    		        	}
	    		        	if (cardData.containsKey("Bincode")) {
	    		        		bincode = cardData.getString("Bincode");
	    		        	}
	    		        	if (cardData.containsKey("LastFour")) {
	    		        		lastfour = cardData.getString("LastFour");
	    		        	}
	    		        	// The same rule as set-default applies: all three fields must be
	    		        	// non-empty, and only the SubAct differs ("DirectPay_RemoveCard").
	    		        	if (cardid.length()>0 && bincode.length()>0 && lastfour.length()>0) {                        
	    						String postString = 
	    								"%Act=TapPay" +
	    								"^" + "SubAct=DirectPay_RemoveCard" +
	    						        "^" + "CardID=" + cardid + 
	    						        "^" + "Bincode=" + bincode + 
	    						        "^" + "LastFour=" + lastfour
	    						                +	
	    					        	"$";
	    						((DirectPayAllCardActivity) activity).sendRequest(postString, "請稍後", "卡片移除中...");   
	    		        	}	         
	    		        }  

	    		    }); 
	        	}
	        }
	    });
		return view;
	}	
	
	

}
