/*
 * Collects a taxi booking (fleet, service types, car-type picture, optional reservation time,
 * payment methods, memo, notice and coupon) and turns it into one caret-delimited DispatchTaxiFee
 * command. onCreate runs initViews, loadCarTypeImages, setupCarTypeButton, refreshServiceList and
 * readIntentExtras in that order, and each step reads fields the earlier ones filled: fleets,
 * saved defaults, carTypeRows, selectedFleet. Fleet settings come from backtick-separated records
 * in NetworkService.mtpInfoList, whose first field is the fleet name, eighth the service list,
 * ninth the call deadline and tenth a notice. The send button posts the command to
 * MapsActivity.handler and closes; the designation button bundles it with address and fare data
 * for another screen. Coupon lookups go out through RequestTask and come back in parseResponse.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.CheckableItemAdapter;
import app.adapter.CouponAdapter;
import app.util.AesCipher;
import app.util.ByteBuilder;
import app.util.ClickFeedbackTask;
import app.util.CarTypeRow;
import app.util.FareCalculator;
import app.util.ForbiddenCharWatcher;
import app.util.FleetInfo;
import app.util.ItemViewHolder;
import app.util.MessageCodes;
import app.util.SelectableItem;
import app.util.TagClickListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Call-taxi booking screen.
 * <p>
 * The user selects a fleet, service type, vehicle type, reservation option,
 * and payment method. This activity then builds the dispatch request and passes
 * it to {@link MapsActivity} or {@link DesignationCarMapActivity}.
 * </p>
 */
public class NewCallTaxiActivity
		extends BaseActivity
		implements GoogleApiClient.OnConnectionFailedListener
{
	TextView routeNoticeText = null ;
	TextView fareLabel = null ;
	TextView ruleLabel = null ;
	TextView linkMapText = null ;
	
	LinearLayout addressLayout = null ;
	LinearLayout detailsLayout = null ;
	LinearLayout couponLayout = null ;
	EditText memoEdit = null ;
	EditText noticeEdit = null ;
	EditText couponEdit = null ;
	Button couponButton = null ;
	Button sendButton = null ;
	Button designationButton = null ;
	
	TextView addressText = null ;
	TextView destinationText = null ;
	TextView serviceText = null ;
	Button serviceButton = null ;
	
	/**
	 * Payment method names parsed from NetworkService.paymentMethod in initViews. The wallet
	 * readiness check can remove an entry from here later, either at once or from its asynchronous
	 * callback.
	 */
	List paymentMethods = new ArrayList();
	LinearLayout paymentLayout = null ;
	Button paymentButton = null ;
	
	/**
	 * Fleet labels shown on fleetButton, kept free of duplicates. With more than one fleet, a
	 * label can carry fleetSeparator plus a short description, and the send paths cut the label at
	 * that separator.
	 */
	List fleets = new ArrayList();
	LinearLayout fleetLayout = null ;
	Button fleetButton = null ;
	
	/**
	 * Created only when "Android Pay" is offered and its app is installed. enableAutoManage ties
	 * the client's connection to this activity's lifecycle.
	 */
	private GoogleApiClient walletClient = null ;
	
	LinearLayout carLayout = null ;
	LinearLayout serviceLayout = null ;
	
	CheckBox reserveCheckBox = null ;		//預約勾選框
	
	LinearLayout carTypeLayout = null ;	//車種區塊
	TextView carTypeLabel = null ;		//TEXT：車種
	TextView carTypeText = null ;		//車種顯示
	Button carTypeButton = null ;	//車種按鈕

    /**
     * Last-used choices read from the "SystemSetup" preferences in initViews; they seed the
     * payment button, service text, fleet button and the first car-type selection.
     */
    String defaultCarType = "" ;
    String defaultService = "" ;		
    String defaultPayment = "" ;
    String defaultFleet = "" ;
    
    /**
     * Pickup and destination text from the intent extras. buildDispatchRequest can strip a
     * county-and-town prefix from these fields in place, so a later call sees the shortened text.
     */
    String pickupAddress = "" ;
    String destAddress = "" ;
    String addrMemo = "" ;
    String notice = "" ;
    
    /**
     * -1 marks a coordinate the intent did not supply. The float literal widens to exactly -1.0,
     * so the equality tests in readIntentExtras behave as expected. distance stays 0 when absent,
     * and that turns off the fare estimates.
     */
    int distance = 0 ;
    double startLat = -1.0f ;
    double startLng = -1.0f ;
    double endLat = -1.0f ;
    double endLng = -1.0f ;
    LatLng startPoint = null ;		//起點
    LatLng endPoint = null ;		//終點
    String extraText = "" ;
    Bundle extras = null ;
    
    /**
     * Rows of car-type picture cells built by loadCarTypeImages. The send paths scan cells 0 to 2
     * of each row and treat a LinearLayout tag of Boolean true as the chosen cell.
     */
    List carTypeRows = new ArrayList();
    
    /**
     * First field of the mtpInfoList record the user is working with. refreshServiceList and the
     * service dialog both look up that record's service list and call deadline through it.
     */
    public String selectedFleet = "" ;
    
    /**
     * Deadline string taken from the ninth record field. It is compared as text against the
     * current time in "yyyy/MM/dd HH:mm:ss", so the order is right only when the stored value uses
     * the same zero-padded layout.
     */
    String callTimeLimit = "" ;
    
    //車種選取用變數
    List pendingCarTypeRows = new ArrayList();
    
    //預約變數
    String minReserveText = "" ;
    /**
     * Both texts are built once in initViews from the minute limits, e.g. "1小時30分後" and "7日內", and
     * are reused in the checkbox label and in the time-picker error messages.
     */
    String maxReserveText = "" ;
    String reserveLabel = "" ;
	
    /**
     * Reservation window in minutes from now, copied when the activity is constructed. Both
     * pickers measure the chosen date and time against now plus these values.
     */
    int minReserveMinutes = NetworkService.reserveMinMinute ;		//預約最少分鐘數
	int maxReserveMinutes = NetworkService.reserveMaxMinute ;		//預約最多分鐘數
	/**
	 * Set by the time picker when the user confirms a valid time. Unchecking the reservation box
	 * sets it back to null, and buildDispatchRequest reads it only while the box is checked.
	 */
	Calendar reserveTime = Calendar.getInstance() ;	//預約時間
    
    
	
	private String getFleetRecord(String fleet)
	{			
		// Returns the first seven fields of the first record whose first field equals fleet,
		// rejoined with backticks; records with fewer than seven fields are skipped, and "" comes
		// back when none match. Example: "A`1`2`3`4`5`6`S1,S2" for fleet "A" gives
		// "A`1`2`3`4`5`6", which is sent as MeterFactor.
		for(String s : (List<String>)NetworkService.mtpInfoList)
		{
			String[] sa = s.split("\\`") ;
			if(sa.length > 6)
			{
				if(sa[0].equals(fleet))
				{
					return sa[0] + "`" + sa[1] + "`" + sa[2] + "`" + 
						   sa[3] + "`" + sa[4] + "`" + sa[5] + "`" +
						   sa[6] ;
				}
			}
		}
		
		return "" ;
	}
	
	
	
	/**
     * 初始化頁面 Layout
     */
	private void initViews()
	{
		// Finds every view, attaches the button and checkbox listeners, builds the reservation
		// label, payment list and fleet list, restores saved defaults, and then starts the wallet
		// check. Everything here runs before the car-type rows exist.
		addressText = (TextView)findViewById(R.id.address_text) ;
		destinationText = (TextView)findViewById(R.id.destination_text) ;
		serviceText = (TextView)findViewById(R.id.service_text) ;
		serviceButton = (Button)findViewById(R.id.service_button) ;
		
	    addressText.setSingleLine(true) ;
		destinationText.setSingleLine(true) ;
		
		ruleLabel = (TextView)findViewById(R.id.rule_label);
		// The fare-rule link is shown only when a fare URL is configured; tapping it opens the URL
		// with a VIEW intent.
		if(NetworkService.fareUrl.equals(""))
			ruleLabel.setVisibility(View.GONE) ;
		else
			ruleLabel.setVisibility(View.VISIBLE) ;
		ruleLabel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Intent i = new Intent("android.intent.action.VIEW", 
							Uri.parse(NetworkService.fareUrl));
					// Any failure to start a viewer for the URL, such as no app handling it, is
					// caught and the tap does nothing.
					startActivity(i) ;
				}
				catch(Exception localException) {}
			}
		});
		
		routeNoticeText = (TextView)findViewById(R.id.route_notice_text) ;
		fareLabel = (TextView)findViewById(R.id.fare_label) ;
		linkMapText = (TextView)findViewById(R.id.link_map_text) ;
		
		addressLayout = (LinearLayout)findViewById(R.id.address_layout) ;
		detailsLayout = (LinearLayout)findViewById(R.id.details_layout) ;
		couponLayout = (LinearLayout)findViewById(R.id.coupon_layout) ;
		memoEdit = (EditText)findViewById(R.id.memo_edit);
		noticeEdit = (EditText)findViewById(R.id.notice_edit);
		couponEdit = (EditText)findViewById(R.id.coupon__edit);
		couponButton = (Button)findViewById(R.id.coupon_button);
		
		sendButton = (Button)findViewById(R.id.send_button) ;
		designationButton = (Button)findViewById(R.id.designation_button) ;
		reserveCheckBox = (CheckBox)findViewById(R.id.reserve_check_box) ;
		
		//限制輸入字元
		memoEdit.addTextChangedListener(new ForbiddenCharWatcher(context, memoEdit)) ;
		// Each of the three free-text fields gets a ForbiddenCharWatcher. Their contents are later
		// joined into the caret-separated command, where a raw separator would split a field.
		noticeEdit.addTextChangedListener(new ForbiddenCharWatcher(context, noticeEdit)) ;
		couponEdit.addTextChangedListener(new ForbiddenCharWatcher(context, couponEdit)) ;
		
		//送出叫車
		sendButton.setOnClickListener(new View.OnClickListener() 
		{
			// Send path: run the deadline check, strip the fleet label back to the fleet name,
			// build the command and hand it to the map screen. If buildDispatchRequest returns ""
			// (the reservation time has passed), the screen stays open.
			public void onClick(View arg0) 
			{
				//點擊回饋
				ClickFeedbackTask task = new ClickFeedbackTask(arg0);
				// The feedback task starts before any check, so the tap is acknowledged even when
				// the call is then refused.
				task.start();
				
				//檢查時間
				if(isCallTimeExpired())
					return;
				
				//調派發送
				String fleet = fleetButton.getText().toString() ;
				// Example: a label of "A", fleetSeparator, "North" becomes "A" before it goes into
				// the Fleet field.
				if(fleet.indexOf(fleetSeparator) != -1)
				{
					//只取分隔符號前的車隊名稱
					fleet = fleet.substring(0, fleet.indexOf(fleetSeparator)) ;
				}
				//組合調派字串
				String send = buildDispatchRequest(fleet,
												   memoEdit.getText().toString(),
												   noticeEdit.getText().toString(),
												   couponEdit.getText().toString()) ;
				
				//組合失敗，直接返回
				if(send.equals(""))
					return ;
				
				//進行調派處理
				if(MapsActivity.handler != null)
				{
					// Reached only when MapsActivity.handler exists; with no handler the command
					// is dropped and the screen stays open.
					try
					{
						//送出訊息
						Message msg = new Message() ;
						// The map screen receives the finished command string as msg.obj under
						// SEND_DISPATCH. This screen finishes right after posting.
						msg.what = MessageCodes.SEND_DISPATCH ;
						msg.obj = send ;
						MapsActivity.handler.sendMessage(msg) ;
						
						//完成離開
						finish() ;
					}
					catch(Exception ex) {}
				}
			}
		});
		
		//指定機動車
		if(NetworkService.enableSelectDriver == 1)	//檢查參數設定：[0]隱藏 [1]顯示
			designationButton.setVisibility(View.VISIBLE) ;
		else
			designationButton.setVisibility(View.INVISIBLE) ;
		// Designation path: the same checks and command as the send button, plus the raw address
		// parts, coordinates, chosen sub-fleet and meter factor, all passed in an intent bundle.
		designationButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//點擊回饋
				ClickFeedbackTask task = new ClickFeedbackTask(v);
				task.start();
				
				//檢查時間
				if(isCallTimeExpired())
					return;
								
				//組合調派字串
				String fleet = fleetButton.getText().toString() ;
				if(fleet.indexOf(fleetSeparator) != -1)
				{
					//只取分隔符號前的車隊名稱
					fleet = fleet.substring(0, fleet.indexOf(fleetSeparator)) ;
				}
				String service = serviceText.getText().toString();
				String carTypes = carTypeText.getText().toString();
						
				//目前地址資料
				String lon = "";
				String lat = "";
				// Coordinates are cut by string length, longitude to 10 characters and latitude to
				// 9, e.g. 121.5654321 becomes "121.565432" and 25.0339631 becomes "25.033963".
				// They stay "" when no start point was supplied.
				if(startPoint != null)
				{
					lon = String.valueOf(startPoint.longitude) ;
					lat = String.valueOf(startPoint.latitude) ;
					if(lon.length() > 10)
						lon = lon.substring(0, 10) ;
					if(lat.length() > 9)
						lat = lat.substring(0, 9) ;
				}
				
				//車型資料
				String subFleet = "" ;
				// The break leaves only the cell loop, so every row is still scanned; if more than
				// one row held a selected cell, the last one scanned would be the one kept.
				for(Object o : carTypeRows)
				{
					CarTypeRow r = (CarTypeRow)o ;
					for(int i=0; i<3; i++)
					{
						Object tag = ((LinearLayout)r.cells.get(i)).getTag();
						if(tag != null)
						{
							if((Boolean)tag == true)
							{
								subFleet = r.names[i] ;
								break ;
							}
						}
					}
				}
				// Cell names are picture file names, so this turns the name back into the
				// carPictureMap key whose value begins with it. The first match in the map's
				// iteration order wins, and an empty subFleet matches nothing.
				for(String s : (Set<String>)NetworkService.carPictureMap.keySet())
				{
					String s1 = (String)NetworkService.carPictureMap.get(s) ;
					if(!subFleet.equals("") && s1.startsWith(subFleet))
					{
						subFleet = s ;
						break ;
					}
				}
								
				//地址資料集
				String[] addrArray = 
					NetworkService.parseAddress(context, pickupAddress) ;
				
				//發送內容
				String send = buildDispatchRequest(fleet,
												   memoEdit.getText().toString(),
												   noticeEdit.getText().toString(),
												   couponEdit.getText().toString()) ;
				
				//組合失敗，直接返回
				if(send.equals(""))
					return ;
				
				//計費參數
				String meterFactor = getFleetRecord(subFleet) ;
				
				//傳遞資訊
				Bundle b = new Bundle() ;
				// Bundle keys read by the next screen; "Send" carries the complete dispatch
				// command already built above.
				b.putString("Address", pickupAddress) ;
				b.putStringArray("AddrArray", addrArray) ;
				b.putString("DestAddr", destAddress) ;
				b.putString("AddrMemo", memoEdit.getText().toString()) ;
				b.putString("Lat", lat) ;
				b.putString("Lon", lon) ;
				b.putString("Fleet", fleet) ;
				b.putString("SubFleet", subFleet) ;
				b.putString("Service", service) ;
				b.putString("CarType", carTypes) ;
				b.putString("PaymentMethod", paymentButton.getText().toString()) ;
				b.putString("MeterFactor", meterFactor) ;
				b.putString("Send", send) ;
				
				//開始 Activity
				Intent it = new Intent() ;
				// DesignationCarMapActivity is set as the target class when designationMapEnabled
				// is true.
				if(NetworkService.designationMapEnabled)
					it.setClass(context, DesignationCarMapActivity.class) ;
				it.putExtras(b) ;
				
				//傳遞後關閉
				startActivity(it) ;
				// Finishing after startActivity removes this screen from the back stack, so Back
				// does not return to a half-used form.
				finish() ;
			}
		});
		
		//預約使用
		if(NetworkService.enableReserve.equals("1"))
		{
			// Minutes are split into day, hour and minute parts, and parts equal to zero are left
			// out. Example: 90 gives minute 30, hour 1, day 0, so "1小時30分後". Days wrap at 365.
			if(minReserveMinutes > 0)
			{
				int minute = minReserveMinutes % 60 ;
				int hour = ( minReserveMinutes / 60 ) % 24 ;
				int day = ( minReserveMinutes / 60 / 24 ) % 365 ;
				if(day > 0)
					minReserveText += String.valueOf(day) + "日" ;
				if(hour > 0)
					minReserveText += String.valueOf(hour) + "小時" ;
				if(minute > 0)
					minReserveText += String.valueOf(minute) + "分" ;
				minReserveText += "後" ;					
			}
			if(maxReserveMinutes > 0)
			{
				// Example: 10080 minutes gives minute 0, hour 168 % 24 = 0, day 7, so "7日內".
				int minute = maxReserveMinutes % 60 ;
				int hour = ( maxReserveMinutes / 60 ) % 24 ;
				int day = ( maxReserveMinutes / 60 / 24 ) % 365 ;
				if(day > 0)
					maxReserveText += String.valueOf(day) + "日" ;
				if(hour > 0)
					maxReserveText += String.valueOf(hour) + "小時" ;
				if(minute > 0)
					maxReserveText += String.valueOf(minute) + "分" ;
				maxReserveText += "內" ;
			}
			
			reserveLabel = "可預約用車 : " ;
			// When the minimum is zero or less, minReserveText stays empty and the label shows
			// only the upper limit.
			if(!minReserveText.equals(""))
				reserveLabel += minReserveText + " ～ " + maxReserveText ;
			else
				reserveLabel += maxReserveText ;
			
			reserveCheckBox.setVisibility(View.VISIBLE) ;
			reserveCheckBox.setText(reserveLabel) ;
			reserveCheckBox.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// For a CheckBox the checked state toggles before the click listener runs, so
					// isChecked here is the new state. Only checking opens the date picker;
					// unchecking is handled by the change listener below.
					if(reserveCheckBox.isChecked() == true)
						showReserveDatePicker();
				}
			});
			//--<< Checkbox - OnCheckedChange >>--//
			reserveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) 
				{			
					if(isChecked)
						reserveCheckBox.setTextColor(Color.RED) ;
					else
					{
						//恢復預設
						reserveTime = null ;
						// Unchecking clears any chosen time and brings back the window label that
						// the time picker had replaced with the chosen time.
						reserveCheckBox.setText(reserveLabel) ;
						reserveCheckBox.setTextColor(Color.BLACK) ;
					}
				}
			});
			//--<< Checkbox - OnCheckedChange >>--//
		}
		
		//付款方式
		paymentLayout = (LinearLayout)findViewById(R.id.payment_layout) ;
		paymentButton = (Button)findViewById(R.id.payment_button) ;
		if(!NetworkService.paymentMethod.equals(""))
		{
			// Format is "|" between methods and "`" between a method's fields; only the first
			// field, the name, is kept. Example: "Cash`x|Card`y" gives Cash and Card, and entries
			// with an empty name are skipped.
			String[] sa = NetworkService.paymentMethod.split("\\|") ;
			for(String s : sa)
			{
				String[] sb = s.split("\\`") ;
				if(sb[0].equals("")) { }
				else { paymentMethods.add(sb[0]) ; }
			}
			if(paymentMethods.size() > 0)
			{
				//設定按鈕內容
				paymentLayout.setVisibility(View.VISIBLE) ;
				// The first configured method is the default until saved preferences or the dialog
				// replace it.
				String v = (String)paymentMethods.get(0) ;
				paymentButton.setText(v) ;
				paymentButton.setText(v) ;
				
				//點擊開啟付款方式選單
				paymentButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						//點擊回饋
						ClickFeedbackTask task = new ClickFeedbackTask(v);
						task.start();
						
						showPaymentDialog(); 
					}
				});
			}
			else
				paymentLayout.setVisibility(View.INVISIBLE) ;
		}
		else
			paymentLayout.setVisibility(View.INVISIBLE) ;
		
		//叫車單位
		fleetLayout = (LinearLayout)findViewById(R.id.fleet_layout) ;
		fleetButton = (Button)findViewById(R.id.fleet_button) ;
		List fleetInfoList = NetworkService.fleetInfoList;
		fleets.clear();
		// Builds the fleet labels from NetworkService.fleetInfoList; duplicate labels are dropped
		// so the chooser never lists the same text twice.
		for(Iterator i = fleetInfoList.iterator(); i.hasNext(); )
		{
			FleetInfo fi = (FleetInfo)i.next() ;
			String fleet = fi.getName() ;
			
			//多個車隊時，附加說明的第一段
			if(fleetInfoList.size() > 1)
			{
				String description = fi.getDescription() ;
				// Only the text before the first space of the description is appended. Example:
				// name "A" with description "North branch" gives "A", fleetSeparator, "North". A
				// description without a space adds nothing.
				if(description.indexOf(" ") != -1)
				{
					String firstPart = description.substring(0, description.indexOf(" ")) ;
					fleet += fleetSeparator + firstPart ;
				}
			}
			
			//防呆，避免重複顯示
			if(!fleets.contains(fleet))
				fleets.add(fleet) ;
		}
		if(fleets.size() > 0)
		{
			fleetButton.setText((CharSequence)fleets.get(0)) ;
			fleetButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					//點擊回饋
					ClickFeedbackTask task = new ClickFeedbackTask(v);
					task.start();
					
					//組成 adapter
					ArrayAdapter adapter = 
						new ArrayAdapter(context, 
								android.R.layout.simple_dropdown_item_1line, 
								fleets) ;
					
					//設定對話框
					AlertDialog.Builder dialog = 
							new AlertDialog.Builder(context) ;
					dialog.setTitle("請選擇");
					dialog.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							//選擇的結果
							String key = (String)fleets.get(which) ;
							// Sets the tapped label; if it is empty, the button falls back to the
							// first fleet.
							if(!key.equals("") && fleets.contains(key))
								fleetButton.setText(key) ;
							else
							{
								if(fleets.size() > 0)
									fleetButton.setText((CharSequence)fleets.get(0)) ;
								else
									fleetButton.setText("") ;
							}
						}
					});	
					dialog.show() ;
				}
			});
			
			//只有一個，就不用顯示
			if(fleets.size() == 1)
				fleetLayout.setVisibility(View.INVISIBLE) ;
		}
		else
			fleetLayout.setVisibility(View.INVISIBLE) ;
		
		//服務類型
		serviceButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//疊代所有選項，預設值
				List items = new ArrayList() ;
				// Options come from the eighth field of the selectedFleet record, split on commas
				// with empty entries skipped. Entries already in serviceText, which is
				// ";"-separated, start checked. With no selected fleet or no match the list stays
				// empty and a toast appears instead of the dialog.
				if(!selectedFleet.equals(""))
				{
					for(String s : (List<String>)NetworkService.mtpInfoList)
					{
						String[] sa = s.split("\\`") ;
						if(sa[0].equals(selectedFleet))
						{
							String serviceTypes = sa[7] ;
							String[] saServiceList = serviceTypes.split("\\,") ;
							for(String serviceType : saServiceList)
							{
								if(!serviceType.equals(""))
								{
									//是否為預設值勾選狀態
									boolean checked = false ;
									String[] defaultList = serviceText.getText().toString().split(";") ;
									for(String defaultValue : defaultList)
									{
										if(serviceType.equals(defaultValue))
										{
											checked = true ;
											break ;
										}
									}
									
									//建立選擇項目	
									SelectableItem selectItem = 
											new SelectableItem(serviceType) ;
									selectItem.setSelected(checked) ;
									items.add(selectItem) ;
								}
							}
						}
					}
				}
				
				//若無選項可選，則顯示
				if(items.size() == 0)
				{
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show() ;
					return ;
				}
				
				//組成 Dialog
				AlertDialog.Builder dialog = 
						new AlertDialog.Builder(context);
				
				//自訂layout
				LayoutInflater inflater = LayoutInflater.from(context) ;
				View contentView = inflater.inflate(R.layout.checkableitem_dialog, null) ;
				ListView listView = (ListView)contentView.findViewById(R.id.checkableitem_list_view) ;
				dialog.setView(contentView) ;
				
				//設定對話框
				dialog.setTitle("請選擇服務類型");
				listView.setAdapter(new CheckableItemAdapter(context, items)) ;
				listView.setBackgroundColor(Color.WHITE) ;
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, 
											View view, 
											int position, 
											long id)
					{
						// Each row's view holder exposes its CheckBox, whose tag is the row's
						// SelectableItem; the tap flips both so the model and the display agree.
						ItemViewHolder ivh = (ItemViewHolder)view.getTag() ;
						CheckBox cb = ivh.getCheckBox() ;
						SelectableItem si = (SelectableItem)cb.getTag() ;
						//反相
						boolean checked = !si.isSelected() ;
						cb.setChecked(checked) ;
						si.setSelected(checked) ;						
					}
				});
				dialog.setPositiveButton(R.string.button_accept, 
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int whichButton)
					{
						dlg.dismiss();		//關閉對話框
						String s = "" ;
						// Joins the checked service names with ";" and drops the trailing
						// separator, e.g. S1 and S2 checked gives "S1;S2". Nothing checked gives
						// "".
						for(Object o : items)
						{
							SelectableItem item = (SelectableItem)o ;
							String serviceType = item.getText().trim() ;
							if((item.isSelected()) && (!serviceType.equals("")))
								s += item.getText() + ";" ;
						}
						if(s.endsWith(";"))
							s = s.substring(0, s.length() - 1) ;
						
						//顯示
						serviceText.setText(s) ;
					}
				});	
				dialog.setNegativeButton(R.string.button_cancel, 
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int whichButton)
					{
						dlg.dismiss();		//關閉對話框
					}
				});
				dialog.show() ;	
			}
		});
		
		//讀取上次設定
		SharedPreferences sp = getSharedPreferences("SystemSetup", MODE_PRIVATE) ;
		// Saved choices from the last booking. They are applied only after the option lists above
		// are built, so that they can be checked against those lists.
		defaultCarType = sp.getString("CarType", "");
        defaultService = sp.getString("Service", "");		
        defaultPayment = sp.getString("PaymentMethod", "");
        defaultFleet = sp.getString("DefaultFleet", "");
        
        if(!defaultPayment.equals(""))
        {
        	String payment = "" ;
        	// Keeps only saved methods that are still offered, in saved order. Example: saved
        	// "Cash;Old" with only Cash offered gives "Cash". If none survive, the button keeps
        	// the first method.
        	String[] sa = defaultPayment.split(";") ;
        	for(String method : sa)
        	{
        		if(!method.equals("") && paymentMethods.contains(method))
        		{
        			if(!payment.equals(""))
        				payment += ";" ;
        			payment += method ;
        		}
        	}
        	if(!payment.equals(""))
        	{
        		paymentButton.setText(payment) ;
        		paymentButton.setTag(payment) ;
        	}
        }
        // The saved service text is restored unchecked here; refreshServiceList later removes
        // names the chosen fleet does not offer.
        serviceText.setText(defaultService);

        if(!defaultFleet.equals(""))
        {
	        for(Object o : fleets)
	        {
	        	String fleet = (String)o ;
	        	// A saved fleet matches a label exactly or as the name before fleetSeparator, so
	        	// it still matches when a description suffix was added.
	        	if(fleet.equals(defaultFleet) || fleet.startsWith(defaultFleet + fleetSeparator))
	        	{
	        		fleetButton.setText(fleet) ;
	        		break ;
	        	}
	        }
        }
		
		// "Android Pay" is removed at once when its app is missing. Otherwise an isReadyToPay
		// request for Visa and Mastercard runs asynchronously, and the entry may disappear only
		// when the callback arrives.
		if(paymentMethods.contains("Android Pay"))	//如果有付款方式 Android Pay，則需檢查是否能使用
		{
			//檢查是否有安裝 Android Pay
			if(isAppInstalled(context, "com.google.android.apps.walletnfcrel") == false)
				paymentMethods.remove("Android Pay");
			else
			{
				//是否有綁定付款資訊
				walletClient = 
					new GoogleApiClient.Builder(this)
						.enableAutoManage(this, this)
						.addApi(Wallet.API, new Wallet.WalletOptions.Builder()
							.setEnvironment(WalletConstants.ENVIRONMENT_TEST)
							.setTheme(WalletConstants.THEME_LIGHT)
							.build()
						).build() ;				
				IsReadyToPayRequest.Builder builder = IsReadyToPayRequest.newBuilder() ;
				builder.addAllowedCardNetwork(WalletConstants.CARD_NETWORK_VISA) ;
				builder.addAllowedCardNetwork(WalletConstants.CARD_NETWORK_MASTERCARD) ;				
				IsReadyToPayRequest req = builder.build() ;				
				PendingResult<BooleanResult> pending = Wallet.Payments.isReadyToPay(walletClient, req) ;
				pending.setResultCallback(new ResultCallback<BooleanResult>() 
				{
					// A successful status with value false means no usable card. A failed status
					// is handled the same way, with a toast showing the status. In both cases the
					// button is changed only when its whole text is exactly "Android Pay", so a
					// combination such as "Cash;Android Pay" is left as it is.
					public void onResult(BooleanResult b)
					{
						//取得結果
						if(b.getStatus().isSuccess())
						{
							//Android Pay功能檢查結果
							if(b.getValue() == false)
							{
								if(paymentMethods.contains("Android Pay"))
								{
									//移除不能使用的項目
									paymentMethods.remove("Android Pay") ;
									
									//預設值檢查
									String saved = paymentButton.getText().toString() ;
									if(saved.equals("Android Pay"))
									{
										// Falls back to the first remaining method and explains
										// why; with no methods left the button is blanked.
										if(paymentMethods.size() > 0)
										{
											//預設為第一個
											paymentButton.setText((CharSequence)paymentMethods.get(0)) ;
											
											//增加提示訊息
											AlertDialog.Builder dialog = 
												new AlertDialog.Builder(context) ;
											dialog.setTitle("訊息");
											dialog.setMessage("無法使用 Android Pay，請先綁定信用卡！") ;
											dialog.setPositiveButton("確定", 
													new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dlg, int whichButton)
												{
													dlg.dismiss();		//關閉對話框
												}
											});	
											dialog.show() ;
										}
										else
											paymentButton.setText("") ;
									}
								}
							}							
						}
						else
						{
							//移除 Android Pay
							if(paymentMethods.contains("Android Pay"))
							{
								//移除不能使用的項目
								paymentMethods.remove("Android Pay") ;
								
								//預設值檢查
								String saved = paymentButton.getText().toString() ;
								if(saved.equals("Android Pay"))
								{
									String s = "錯誤訊息，isReadyToPay：" + b.getStatus() ;
									Toast.makeText(context, s, Toast.LENGTH_LONG).show() ;
									
									//預設為第一個
									if(paymentMethods.size() > 0)
										paymentButton.setText((CharSequence)paymentMethods.get(0)) ;
									else
										paymentButton.setText("") ;
								}
							}
						}
					}
				}) ;
			}
		}
		
	}	//End private void initViews()	
	
	
	/**
     * 讀取跳轉參數
     */
	private void readIntentExtras()
	{
		// Reads the addresses, coordinates and distance from the intent, wires the route icon and
		// coupon button, and fills the per-car fare texts. Without extras the screen finishes at
		// once. It runs after loadCarTypeImages, because the fare loop needs carTypeRows.
		extras = getIntent().getExtras();
		if(extras != null)
		{
			//處理轉譯訊息
			if(extras.containsKey("PickupAddress"))
            	pickupAddress = extras.getString("PickupAddress");	//上車地
            if(extras.containsKey("DestAddress"))
            	destAddress = extras.getString("DestAddress");				
            if(extras.containsKey("AddrMemo"))
            	addrMemo = extras.getString("AddrMemo");
            if(extras.containsKey("Notice"))
            	notice = extras.getString("Notice");
            if(extras.containsKey("Start_Lat"))
            	startLat = extras.getDouble("Start_Lat");
            if(extras.containsKey("Start_Lng"))
            	startLng = extras.getDouble("Start_Lng");
            if(extras.containsKey("End_Lat"))
            	endLat = extras.getDouble("End_Lat");
            if(extras.containsKey("End_Lng"))
            	endLng = extras.getDouble("End_Lng"); 
            if(extras.containsKey("Distance"))
            	distance = extras.getInt("Distance");
            
            // A point is built only when both of its coordinates were supplied; startPoint feeds
            // the Lon and Lat fields, and endPoint together with distance enables the fares.
            if((startLat != -1.0f) && (startLng != -1.0f))
            	startPoint = new LatLng(startLat, startLng) ;
            if((endLat != -1.0f) && (endLng != -1.0f))
            	endPoint = new LatLng(endLat, endLng) ;
            
            //導航功能
            if(extras.containsKey("NaviPoint"))
            {
            	// With a "NaviPoint" extra the route icon opens NaviViewActivity and passes the
            	// whole extras bundle on unchanged.
            	ImageView imageView = (ImageView)findViewById(R.id.route_view) ;
            	imageView.setBackgroundResource(R.drawable.route) ;
            	imageView.setVisibility(View.VISIBLE) ;
            	imageView.setOnClickListener(new View.OnClickListener()
            	{
            		public void onClick(View v)
            		{
            			Intent intent = new Intent();
						intent.setClass(context, NaviViewActivity.class);	//導航地圖
						intent.putExtras(extras) ;		//暫存訊息
						openActivity(intent, requestCode);
            		}
            	});
            }
            else
            {
            	// Without it, the icon appears only when both points exist, and it opens a
            	// directions URL with saddr and daddr taken from the two points.
            	if((startPoint != null) && (endPoint != null))
            	{
	            	//啟用導航功能
	            	ImageView imageView = (ImageView)findViewById(R.id.route_view) ;
	            	imageView.setBackgroundResource(R.drawable.route) ;
	            	imageView.setVisibility(View.VISIBLE) ;
	            	imageView.setOnClickListener(new View.OnClickListener()
	            	{
	            		public void onClick(View v)
	            		{	
	            			//開啟 Google Map APP
	            			String url = "http://maps.google.com/maps?f=d&" + "saddr=" +
	            						 startPoint.latitude + "," + startPoint.longitude + 
	            						 "&daddr=" + endPoint.latitude + "," + endPoint.longitude ;
	            			Uri gmmIntentUri = Uri.parse(url);
	            			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
	            			startActivity(mapIntent);
	            		} 
	            	});
            	}
            }
            
			//設定Layout
            addressText.setText(pickupAddress);
            destinationText.setText(destAddress);
            memoEdit.setText(addrMemo);
            noticeEdit.setText(notice);
            
            // The details area is shown only on this path; the fare label starts hidden and
            // appears only when an estimate can be made.
            detailsLayout.setVisibility(View.VISIBLE) ;
            
            //優惠券區塊：設定為 "1" 時顯示
            if(NetworkService.enableCoupon.equals("1"))
            	couponLayout.setVisibility(View.VISIBLE) ;
            else
            	couponLayout.setVisibility(View.GONE) ;
            
            fareLabel.setVisibility(View.GONE);		//預設：隱藏
            
            //查詢優惠券
            couponButton.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View v)
            	{
            		// The coupon query names the first entry in fleetInfoList, not the fleet on
            		// the button. Example command: "%Act=GetMyCoupons^Fleet=A$". The reply arrives
            		// in parseResponse.
            		String fleet = "" ;
            		List fleetInfoList = NetworkService.fleetInfoList;
            		if(fleetInfoList.size() > 0)
            		{
            			FleetInfo fi = (FleetInfo)fleetInfoList.get(0);
            			fleet = fi.getName() ;            			
            			
            			String act = "%Act=GetMyCoupons^";
            			act += "Fleet=" + fleet + "$";
            			new RequestTask(context, act, "請稍後", "處理中，請稍候。").start();
            		}
            	}
            });
                        
            //有終點且距離大於 0 時，顯示預估車資
            if((endPoint != null) && (distance > 0))
            {
            	//真正顯示數值
            	linkMapText.setVisibility(View.VISIBLE);
            	// For each picture cell, find the fleet key whose picture name starts with the
            	// cell name and ask getFareEstimate for that key. Cells with no matching key get
            	// no fare text.
            	fareLabel.setVisibility(View.VISIBLE);
            	
            	//疊代車種資料
            	for(Object o : carTypeRows)
            	{
            		CarTypeRow ctr = (CarTypeRow)o ;
	            	for(int i=0; i<ctr.names.length; i++)
					{
						String fleet = ctr.names[i] ;
						if(fleet.equals(""))
							continue ;
						
						//检索出车隊編號
						String selectedFleetCode = "" ;
						for(String s : (Set<String>)NetworkService.carPictureMap.keySet())
						{
							String s1 = (String)NetworkService.carPictureMap.get(s) ;
							if(s1.startsWith(fleet))
							{
								selectedFleetCode = s ;
								break ;
							}
						}
						if(selectedFleetCode.equals(""))
							continue ;
						
						FareCalculator fc = getFareEstimate(selectedFleetCode) ;
						
						//計算車資
						double estimatedFee = fc.estimatedFee ;
						double feeFloor = fc.feeFloor ;
						double feeTop = fc.feeTop ;
			            String estimatedFeeText = "" ;
			            // Text appears only when the estimate, floor and top are all positive.
			            // Casting to int truncates: floor 180.7 and top 220.2 give "預估180 ~ 220元",
			            // and equal floor and top of 200 give "預估200元".
			            if((estimatedFee > 0) && (feeFloor > 0) && (feeTop > 0))
			            {
		            		//車資是否唯一價格
		            		if(feeTop == feeFloor)
		            			estimatedFeeText = "預估" + String.valueOf((int)feeTop) + "元" ;
		            		else
		            			estimatedFeeText = "預估" + 
		            							   String.valueOf((int)feeFloor) + " ~ " + String.valueOf((int)feeTop) + "元" ;
			            }
			            if(!estimatedFeeText.equals(""))
			            	ctr.setFareText(i, estimatedFeeText) ;
					}	//End for(int i=0; i<ctr.names.length; i++)
            	}	//End for(Object o : carTypeRows)
            }
		}
		else
			finish();
	}
	
	
	/**
     * 設定車種選取
     */
	private void setupCarTypeButton()
	{
		// The car-type chooser is shown only when NetworkService.carTypeList has at least two
		// entries. With fewer, no listener is attached and carTypeText keeps its layout text,
		// which buildDispatchRequest sends as ReqCarType when it is not empty.
		carTypeLayout = (LinearLayout)findViewById(R.id.cartype_layout) ;
		carTypeLabel = (TextView)findViewById(R.id.cartype_label) ;
		carTypeText = (TextView)findViewById(R.id.cartype_text) ;
		carTypeButton = (Button)findViewById(R.id.cartype_button) ;
		
		//疊代所有選項，預設值
		carTypeLayout.setVisibility(View.GONE) ;
		List items = new ArrayList() ;
		for(String carType : (List<String>)NetworkService.carTypeList)
		{
			SelectableItem selectItem = 
				new SelectableItem(carType) ;
			selectItem.setSelected(false) ;
			items.add(selectItem) ;
		}
		if(items.size() < 2)
			return ;
		else
			carTypeLayout.setVisibility(View.VISIBLE) ;
		
		//設定對話框選項
		carTypeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//疊代所有選項，預設值
				List items = new ArrayList() ;
				List selectedCarTypeList = new ArrayList() ;
				// The dialog is rebuilt on every tap so that types already in carTypeText, which
				// is ";"-separated, start checked; duplicate names in the text count once.
				String selectedCarType = carTypeText.getText().toString() ;
				if(!selectedCarType.equals(""))
				{
					String[] sa = selectedCarType.split(";") ;
					for(String s : sa)
					{
						if(!selectedCarTypeList.contains(s))
							selectedCarTypeList.add(s) ;
					}	
				}
				for(String carType : (List<String>)NetworkService.carTypeList)
				{
					SelectableItem selectItem = 
						new SelectableItem(carType) ;
					selectItem.setSelected(selectedCarTypeList.contains(carType)) ;
					items.add(selectItem) ;
				}
				
				//組成 Dialog
				AlertDialog.Builder dialog = 
						new AlertDialog.Builder(context);
				
				//自訂layout
				LayoutInflater inflater = LayoutInflater.from(context) ;
				View contentView = inflater.inflate(R.layout.checkableitem_dialog, null) ;
				ListView listView = (ListView)contentView.findViewById(R.id.checkableitem_list_view) ;
				dialog.setView(contentView) ;
				
				//設定對話框
				dialog.setTitle("請選擇車型");
				listView.setAdapter(new CheckableItemAdapter(context, items)) ;
				listView.setBackgroundColor(Color.WHITE) ;
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, 
											View view, 
											int position, 
											long id)
					{
						ItemViewHolder ivh = (ItemViewHolder)view.getTag() ;
						CheckBox cb = ivh.getCheckBox() ;
						SelectableItem si = (SelectableItem)cb.getTag() ;
						//反相
						boolean checked = !si.isSelected() ;
						cb.setChecked(checked) ;
						si.setSelected(checked) ;						
					}
				});
				dialog.setPositiveButton(R.string.button_accept, 
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int whichButton)
					{
						dlg.dismiss();		//關閉對話框
						String s = "" ;
						// Joins the checked types with ";" in list order, e.g. A and B give "A;B".
						for(Object o : items)
						{
							SelectableItem item = (SelectableItem)o ;
							String carType = item.getText().trim() ;
							if((item.isSelected()) && (!carType.equals("")))
								s += item.getText() + ";" ;
						}
						if(s.endsWith(";"))
							s = s.substring(0, s.length() - 1) ;
						
						//顯示
						if((s.indexOf("不拘") != -1) && (s.length() != 2))
						{
							// "不拘" must be chosen alone: its own length is 2, so any longer result
							// containing it, such as "不拘;A" of length 4, is refused, and
							// confirming the message replaces the selection with "不拘" alone.
							showMessage("不拘 僅可單選", "", new TagClickListener()
							{
								public void onClick(View v)
								{
									super.onClick(v);
									//--<< 自動切換 >>--//
									carTypeText.setTag("不拘") ;
									carTypeText.setText("不拘") ;
									//--<< 自動切換 >>--//
								}
							});
						}
						else
						{
							// Text and tag are kept equal so that code reading either one sees the
							// same selection.
							carTypeText.setTag(s) ;
							carTypeText.setText(s) ;
						}		
					}
				});	
				dialog.setNegativeButton(R.string.button_cancel, 
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int whichButton)
					{
						dlg.dismiss();		//關閉對話框
					}
				});
				dialog.show() ;	
			}
		});
	}
		
	
	/**
     * 顯示預約日期選單
     */
	private void showReserveDatePicker()
	{
		//自訂layout
		AlertDialog.Builder dialog = new AlertDialog.Builder(context) ;
		// First of two dialogs: the user picks a date here, and showReserveTimePicker then picks
		// the time on that date. The time picker in the shared layout is hidden.
		LayoutInflater inflater = LayoutInflater.from(context) ;
		View contentView = inflater.inflate(R.layout.datetimepicker_dialog, null) ;
		dialog.setView(contentView) ;
		
		//設定對話框
		dialog.setTitle("請輸入日期");
		final DatePicker datePicker = 
			(DatePicker)contentView.findViewById(R.id.date_picker) ;
		TimePicker timePicker = (TimePicker)contentView.findViewById(R.id.time_picker) ;
		timePicker.setVisibility(View.GONE) ;
		
		//設定預設日期
		Calendar c = Calendar.getInstance() ;
		datePicker.updateDate(c.get(Calendar.YEAR), 
							  c.get(Calendar.MONTH),
							  c.get(Calendar.DAY_OF_MONTH)) ;
				
		dialog.setPositiveButton(R.string.button_next, 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int whichButton)
			{				
				//取得日期設定
				String y = String.valueOf(datePicker.getYear()) ;
				// DatePicker months are zero-based, so 1 is added. Month and day are not
				// zero-padded, and SimpleDateFormat's parse still accepts them.
				String m = String.valueOf(datePicker.getMonth() + 1) ;
				String d = String.valueOf(datePicker.getDayOfMonth()) ;
				
				//格式化時間：yyyy/MM/dd HH:mm:ss
				SimpleDateFormat sdf = new SimpleDateFormat() ;
				sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
				// Noon on the chosen day is compared only against whole-day bounds, so only the
				// date decides.
				String dateString = y + "/" + m + "/" + d + " 12:00:00" ;
				java.util.Date date = null ;
				try 
				{
					date = sdf.parse(dateString) ;
					
					Calendar minTime = Calendar.getInstance() ;
	        		minTime.add(Calendar.MINUTE, minReserveMinutes) ;
	        		Calendar maxTime = Calendar.getInstance() ;
	        		maxTime.add(Calendar.MINUTE, maxReserveMinutes) ;
	        		Date minDate = minTime.getTime();
	        		Date maxDate = maxTime.getTime();
	        		// a is midnight at the start of the day that now plus the minimum falls on; b
	        		// is 23:59:59 on the day of now plus the maximum. Example: minimum 60 at 23:30
	        		// pushes a to tomorrow, so choosing today is refused.
	        		Date a = sdf.parse(new SimpleDateFormat("yyyy/MM/dd 00:00:00").format(minDate));
	        		Date b = sdf.parse(new SimpleDateFormat("yyyy/MM/dd 23:59:59").format(maxDate));
	        		
	        		if(date.before(a) || date.after(b))
	        		{
	        			//超出預約日期範圍
	        			showMessage(R.drawable.warn, "超出預約日期範圍") ;
	        			// An out-of-range date unchecks the box; the change listener then clears
	        			// reserveTime, and the label is reset here as well.
	        			reserveCheckBox.setChecked(false) ;
	        			reserveCheckBox.setText(reserveLabel) ;
	        			return ;
	        		}
					
					//顯示時間選單(日期格式：yyyy/MM/dd)
					showReserveTimePicker(new SimpleDateFormat("yyyy/MM/dd").format(date)) ;
				} 
				catch (Exception e) {} 
			}
		});
		
		//按下取消
		dialog.setNegativeButton("取消", 
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dlg, int whichButton)
				{
					// Cancel also unchecks, so the box is never left checked without a chosen time
					// from this path.
					reserveCheckBox.setChecked(false);
        			reserveCheckBox.setText(reserveLabel) ;
				}
			}
		);
		
		//攔截按鍵(含返回鍵)
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, 
								 int keyCode, 
								 KeyEvent event)
			{
				//只放行數字鍵(7~16)與刪除鍵(67)
				if(((keyCode >= KeyEvent.KEYCODE_0)&&(keyCode <= KeyEvent.KEYCODE_9)) || (keyCode == KeyEvent.KEYCODE_DEL))
					return false ;				
				// Returning true consumes every other key, Back included, so together with
				// setCanceledOnTouchOutside(false) only the dialog buttons close it.
				return true ;
			}
		});
		dialog.show().setCanceledOnTouchOutside(false);
	}
	
	
	/**
	 * 重新整理服務類型清單
	 */
	private void refreshServiceList()
	{
		//先清空顯示
		pendingCarTypeRows.clear() ;
		// Rebuilds the allowed service names for selectedFleet and prunes serviceText down to
		// them. On the way it enables or disables both send buttons from the fleet's call deadline
		// and shows the fleet's notice text. It runs at start-up and from selectFleet.
		serviceLayout = (LinearLayout)findViewById(R.id.service_layout) ;
		serviceLayout.removeAllViews() ;
		String fleetList = TextUtils.join("|", NetworkService.taxiServiceList) ;
		List services = new ArrayList();
		boolean found = false ;
		if(!selectedFleet.equals(""))
		{
			//抓取指定車隊對應的設定值
			for(String s : (List<String>)NetworkService.mtpInfoList)
			{
				String[] s2 = s.split("\\`") ;
				// The first record whose first field equals selectedFleet supplies the services
				// (eighth field, comma-separated), the deadline (ninth) and the notice (tenth).
				if(s2[0].equals(selectedFleet))
				{
					//服務類型
					String[] sa = s2[7].split("\\,") ;
					//叫車截止時間
                    sendButton.setEnabled(true);
                    // Both buttons are enabled first, so a fleet without a deadline field undoes a
                    // disable left by a previous fleet.
                    designationButton.setEnabled(true);
                    if(s2.length > 8)
                    {
                        callTimeLimit = s2[8];
                        String nowTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        // Text comparison against the current time, e.g. "2030/01/01 00:00:00"
                        // compared with a later current time gives a positive result and disables
                        // sending.
                        if(nowTime.compareTo(s2[8]) > 0)
                        {
                            sendButton.setEnabled(false);
                            designationButton.setEnabled(false);
                        }
                    }

                    //車隊廣播訊息
                    if(s2.length > 9)
                    {
                        // The notice text takes the place of the fare label in the details area.
                        String noticeText = s2[9] ;
                        linkMapText.setText(noticeText);
                        linkMapText.setVisibility(View.VISIBLE) ;
                        fareLabel.setText("");
                        fareLabel.setVisibility(View.GONE) ;
                    }

					for(String serviceType : sa)
					{
						if(!serviceType.equals(""))
							services.add(serviceType) ;
					}
					found = true ;
					break ;
				}	//End if(s2[0].equals(selectedFleet))
			}
		}
		// Fallback when no fleet is selected or no record matched: every non-empty "name`value"
		// entry of taxiServiceList whose name and value are both non-empty adds its name.
		if(!found)
		{
			//所有車隊
			services.clear() ;
			String[] sa1 = fleetList.split("\\|") ;
			for(String s : sa1)
			{
				if(!s.equals(""))
				{
					String[] sa2=s.split("`");
					if(sa2.length >= 2)
					{
						String name = sa2[0];
						String value = sa2[1];
						if((!name.equals("")) && (!value.equals("")))
							services.add(name) ;
					}
				}
			}
		}
		
		String currentServices = serviceText.getText().toString() ;
		String[] serviceTypeList = currentServices.split(";") ;
		String newServiceText = "" ;
		// Keeps the current services that are still allowed, in their current order. Example:
		// "S1;X;S2" with S1 and S2 allowed becomes "S1;S2".
		for(String serviceType : serviceTypeList)
		{
			if(services.contains(serviceType))
			{
				//是否加分號
				if(newServiceText.equals(""))
					newServiceText += serviceType ;
				else
					newServiceText += ";" + serviceType ;					
			}
		}
		
		//回填顯示
		serviceText.setText(newServiceText) ;
	}
	
	
	/**
	 * 顯示付款方式對話框
	 */
	private void showPaymentDialog()
    {
    	// One checkable item is built per non-empty payment method; methods already on the button,
    	// which is ";"-separated, start checked.
    	List items = new ArrayList() ;
    	for(Object o : paymentMethods)
    	{
    		String s = (String)o ;
    		if(s.equals("")) { }
    		else
    		{
    			//是否為預設值勾選狀態
    			boolean checked = false ;
    			String[] sa = paymentButton.getText().toString().split(";") ;
    			for(String p : sa)
    			{
    				if(s.equals(p))
    				{
    					checked = true ;
    					break ;
    				}
    			}
    			SelectableItem selectItem = new SelectableItem(s) ;
    			selectItem.setSelected(checked) ;
    			items.add(selectItem) ; 			
    		}
    	}
    	
    	//若無選項可選，則顯示
		if(items.size() == 0)
		{
			Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show() ;
			return ;
		}
    	
    	AlertDialog.Builder dialog = 
				new AlertDialog.Builder(context);
		
		//自訂layout
		LayoutInflater inflater = LayoutInflater.from(context) ;
		View contentView = inflater.inflate(R.layout.checkableitem_dialog, null) ;
		ListView listView = (ListView)contentView.findViewById(R.id.checkableitem_list_view) ;
		dialog.setView(contentView) ;
		
		//設定對話框
		dialog.setTitle("請選擇付款方式");
		listView.setAdapter(new CheckableItemAdapter(context, items)) ;
		listView.setBackgroundColor(Color.WHITE) ;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, 
									View view, 
									int position, 
									long id)
			{
				ItemViewHolder ivh = (ItemViewHolder)view.getTag() ;
				CheckBox cb = ivh.getCheckBox() ;
				SelectableItem si = (SelectableItem)cb.getTag() ;
				//反相
				boolean checked = !si.isSelected() ;
				cb.setChecked(checked) ;
				si.setSelected(checked) ;						
			}
		});
		dialog.setPositiveButton(R.string.button_accept, 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int whichButton)
			{
				dlg.dismiss();		//關閉對話框
				String s = "" ;
				for(Object o : items)
				{
					SelectableItem item = (SelectableItem)o ;
					String method = item.getText().trim() ;
					if((item.isSelected()) && (!method.equals("")))
						s += item.getText() + ";" ;
				}
				// Checking nothing does not clear the choice: the first listed method is used
				// instead.
				if(s.endsWith(";"))
					s = s.substring(0, s.length() - 1) ;
				//預設：第一個項目
				if(s.equals(""))
					s = ((SelectableItem)items.get(0)).getText();
				
				//企業電子簽單只能單獨選擇
				if((s.indexOf("企業電子簽單") != -1) && (s.length() != 6))
				{
					showMessage("企業電子簽單 僅可單選", "", new TagClickListener()
					{
						public void onClick(View v)
						{
							super.onClick(v);
							//--<< 自動退回 >>--//
							showPaymentDialog() ;							
						}
					});
				}
				else
				{
					//結果值
		    		paymentButton.setText(s) ;
		    		// Text and tag are set together, as initViews does for the saved payment
		    		// default.
		    		paymentButton.setTag(s) ;
				}				
			}
		});	
		dialog.setNegativeButton(R.string.button_cancel, 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int whichButton)
			{
				dlg.dismiss();		//關閉對話框
			}
		});
		dialog.show() ;	
    }
	
	
	/**
     * 顯示預約時間選單
     */
	private void showReserveTimePicker(final String day)
	{
		//自訂layout
		AlertDialog.Builder dialog = new AlertDialog.Builder(context) ;
		// Second reservation dialog: the date picker is hidden and the chosen day, formatted
		// "yyyy/MM/dd", appears in the title.
		LayoutInflater inflater = LayoutInflater.from(context) ;
		View contentView = inflater.inflate(R.layout.datetimepicker_dialog, null) ;
		dialog.setView(contentView) ;
		
		//設定對話框
		dialog.setTitle("請輸入時間" + "(" + day + ")");
		DatePicker datePicker = (DatePicker)contentView.findViewById(R.id.date_picker) ;
		final TimePicker timePicker = (TimePicker)contentView.findViewById(R.id.time_picker) ;
		datePicker.setVisibility(View.GONE) ;
		timePicker.setIs24HourView(true) ;
		
		//設定預設時間
		Calendar minTime = Calendar.getInstance() ;
		// The default time is now plus the minimum plus one minute, which leaves a minute of slack
		// before the exact lower-bound check made on confirm.
		minTime.add(Calendar.MINUTE, minReserveMinutes + 1) ;
		Calendar maxTime = Calendar.getInstance() ;
		maxTime.add(Calendar.MINUTE, maxReserveMinutes) ;
		
		//所選日期為最晚可預約日時，改用最晚時間
		int h = minTime.get(Calendar.HOUR_OF_DAY) ;
		int m = minTime.get(Calendar.MINUTE) ;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String minDate = sdf.format(minTime.getTime()) ;
		String maxDate = sdf.format(maxTime.getTime()) ;
		// When the earliest and latest allowed moments fall on different days and the chosen day
		// is the last one, the default becomes the latest allowed time. Example: minimum 60 and
		// maximum 1440 at 10:00 gives 11:01 for today and 10:00 for tomorrow.
		if(!minDate.equals(maxDate))
		{
			if(day.equals(maxDate))
			{
				h = maxTime.get(Calendar.HOUR_OF_DAY) ;
				m = maxTime.get(Calendar.MINUTE) ;
			}
		}
		
		// setHour and setMinute exist from API 23; older devices use the replaced setCurrentHour
		// and setCurrentMinute.
		if(Build.VERSION.SDK_INT >= 23)
		{
			timePicker.setHour(h) ;
			timePicker.setMinute(m) ;
		}
		else
		{
			timePicker.setCurrentHour(h) ;
			timePicker.setCurrentMinute(m) ;
		}
							  
		dialog.setPositiveButton(R.string.button_next, 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dlg, int whichButton)
			{
				try
				{
					//取得時間設定
					String h;
					String m;
					if(Build.VERSION.SDK_INT >= 23)
					{
						h = String.valueOf(timePicker.getHour()) ;
						m = String.valueOf(timePicker.getMinute()) ;
					}
					else
					{
						h = String.valueOf(timePicker.getCurrentHour()) ;
						m = String.valueOf(timePicker.getCurrentMinute()) ;
					}
					// Only the minute is zero-padded; a one-digit hour such as "9:05" still parses
					// under "HH:mm".
					if(m.length() == 1)
						m = "0" + m ;
					
					//格式化時間，檢查是否過時：yyyy/MM/dd HH:mm
					SimpleDateFormat sdf = new SimpleDateFormat() ;
			        sdf.applyPattern("yyyy/MM/dd HH:mm");
			        String dtText = day + " " + h + ":" + m ;
			        Date date = sdf.parse(dtText) ;

			        Calendar minTime = Calendar.getInstance() ;
	        		minTime.add(Calendar.MINUTE, minReserveMinutes) ;
	        		Calendar maxTime = Calendar.getInstance() ;
	        		maxTime.add(Calendar.MINUTE, maxReserveMinutes) ;
	        		
	        		// Unlike the date step, the time is checked against the exact moments now plus
	        		// the minimum and now plus the maximum, measured again at confirm time.
	        		boolean isLessTime = date.before(minTime.getTime());
					boolean isOverTime = date.after(maxTime.getTime());	
					if(isLessTime || isOverTime)
					{
						String errorMsg = "" ;
		        		// Both limits can be named in one message, one per line, ending with "。".
		        		if(isLessTime)
		        			errorMsg = "至少預約" + minReserveText ;					
						if(isOverTime)
						{
							if(!errorMsg.equals(""))
								errorMsg += "\n" ;
							errorMsg += "最多預約" + maxReserveText ;
						}
						if(!errorMsg.endsWith("。"))
							errorMsg += "。" ;
						
						//讓使用者知道預約時間不合法。
						showMessage(R.drawable.warn, errorMsg) ;
						reserveCheckBox.setChecked(false) ;
	        			reserveCheckBox.setText(reserveLabel) ;
						return ;
					}
					
					//取得預約時間
					Calendar tempRederveTime = Calendar.getInstance() ;
					// A valid time is shown as "MM/dd HH:mm" on the checkbox and kept in
					// reserveTime, which buildDispatchRequest sends as AppointDT.
					tempRederveTime.setTime(date);
					
					//設定顯示
					String ms = new SimpleDateFormat("MM/dd HH:mm").format(tempRederveTime.getTime()) ;
        			reserveCheckBox.setText("預約時間 : " + ms) ;
					
					//存放結果
					reserveTime = tempRederveTime ;
				}
				catch(Exception e) {}
			}
		});
		
		//按下取消
		dialog.setNegativeButton("取消", 
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dlg, int whichButton)
				{
					reserveCheckBox.setChecked(false);
        			reserveCheckBox.setText(reserveLabel) ;
				}
			}
		);
		
		//攔截按鍵(含返回鍵)
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, 
								 int keyCode, 
								 KeyEvent event)
			{
				//只放行數字鍵(7~16)與刪除鍵(67)
				if(((keyCode >= KeyEvent.KEYCODE_0)&&(keyCode <= KeyEvent.KEYCODE_9)) || (keyCode == KeyEvent.KEYCODE_DEL))
					return false ;				
				return true ;
			}
		});
		dialog.show().setCanceledOnTouchOutside(false);
	}
	
    
    /**
     * 讀取車種對應圖片
     */
    private void loadCarTypeImages()
    {
    	// Builds the grid of car-type pictures from the fleet records, three to a row, and then
    	// makes the first selection. The names come from the first field of each mtpInfoList
    	// record, with empty names skipped.
    	carTypeRows.clear();
    	carLayout = (LinearLayout)findViewById(R.id.cartype_reserve_layout) ;
    	
    	//組成車種(車隊)清單
    	List fullFleetNameList = new ArrayList() ;
    	for(String record : (List<String>)NetworkService.mtpInfoList)
    	{
    		String[] sa = record.split("\\`") ;
    		String fullFleetName = sa[0] ;
    		if(!fullFleetName.equals(""))
    			fullFleetNameList.add(fullFleetName) ;    			
    	}
    	
    	//準備外部存儲空間
    	File folder = context.getExternalFilesDir(null);
    	// Pictures are read from a "Car" folder under the app's external files directory, which is
    	// created when missing.
    	File href = new File(folder.getAbsolutePath() + "/Car");
        if(!href.exists())
            href.mkdirs();
        
        //圖片大小
        final int columnCount = 3 ;
        // Each cell is a square one third of the screen width, e.g. 1080 px wide gives 360 by 360.
        final int width = getResources().getDisplayMetrics().widthPixels / columnCount ;
        final int height = width ;
        
        //圖片自動排版處理
        int columnIndex = 0 ;
        CarTypeRow intRow = null ;
        for(String name : (List<String>)fullFleetNameList)
        {
        	if(name.equals("")) { continue ; }
        	
        	//檔案完整名稱
        	String fileName = name ;
        	// A fleet with an entry in carPictureMap uses that entry as its file name; otherwise
        	// ".png" is added unless the name already ends with it. The resulting name is also the
        	// cell name used later.
        	if(NetworkService.carPictureMap.containsKey(fileName))
    		{
        		//顯示別名
    			String s = (String)NetworkService.carPictureMap.get(fileName) ;
    			fileName = s ;
    		}
    		else if(!fileName.endsWith(".png"))
    			fileName += ".png";
        	
        	//搜尋檔案
        	File file = new File(href.getAbsolutePath() + "/" + fileName);
        	// Fleets with no picture file, a failed read or an empty file get no cell, so the grid
        	// can have fewer cells than there are records.
        	if(!file.exists())
        		continue ;
        	
        	//讀取圖片：轉為byte[]
        	byte[] buffer = null ;
        	try
        	{
        		FileInputStream fis = new FileInputStream(file);
            	ByteBuilder baos = new ByteBuilder(0) ;
            	// Reads 1024-byte chunks into the ByteBuilder until read returns 0 or -1.
            	while (true)
                {
                    byte[] bytes = new byte[1024];
                    int readNum = fis.read(bytes);
                    if(readNum <= 0) { break; }
                    baos.append(bytes, 0, readNum);
                }	//end while (true)
                fis.close() ;
                buffer = baos.toByteArray() ;
        	}
        	catch(Exception e) { continue ; }
        	
        	//有檔案內容
        	if((buffer == null) || (buffer.length <= 0))
        		continue ;
        	
        	//取新行
        	if(intRow == null)
    		{
    			// A row is created only when a picture is ready for it, so no empty trailing row
    			// is added.
    			intRow = new CarTypeRow(this) ;
    			intRow.setSelectable(true) ;
    			carLayout.addView(intRow.getView());
    			//加入列清單
    			carTypeRows.add(intRow) ;
    		}
        	
        	//圖片排版
        	intRow.setItem(columnIndex, fileName, loadDrawable(buffer, width, height)) ;
        	columnIndex++ ;
        	
        	//當前圖片為行尾
        	if(columnIndex == columnCount)
        	{
        		// After the third cell the row is closed, and the next picture starts a new row.
        		columnIndex = 0 ;
        		intRow = null ;
        	}
        }
        
        //初次選取的資料
        for(Object o : carTypeRows)
    	{
    		CarTypeRow ctr = (CarTypeRow)o ;
    		// Every row receives the full row list.
    		ctr.setGroup(carTypeRows) ;
    	}
        boolean processDefaultFleet = false ; 
        for(Object o : carTypeRows)
        {
        	CarTypeRow ctr = (CarTypeRow)o ;
        	// Every row is offered the saved car type. selectedFleet takes that saved value until
        	// some row reports a match; after that the flag stops further changes.
        	boolean flag = ctr.select(defaultCarType) ;
        	//第一筆才需要作用
        	if(!processDefaultFleet)
        	{
        		selectedFleet = defaultCarType ;
        		processDefaultFleet = flag ;
        	}
        }
        //無對應車種
        if(!processDefaultFleet)
        {
        	//選首筆記錄
        	if(carTypeRows.size() > 0)
        		((CarTypeRow)carTypeRows.get(0)).setSelected(0, true) ;
        	
        	//車隊也切換
        	if(fullFleetNameList.size() > 0)
        		selectedFleet = (String)fullFleetNameList.get(0) ;
        }
    }
    
    
    /**
     * 疊代 Row 選項，選取目前的車隊
     * @param fullFleetName
     *        車種名稱
     */
    public void selectFleet(String fullFleetName)
    {
    	//紀錄選中車隊
    	selectedFleet = fullFleetName ;

		//疊代目前可用的服務項目
		List carTypeList = new ArrayList() ;
		// Records the fleet, then gathers the selected names from pendingCarTypeRows before
		// refreshServiceList runs, because refreshServiceList clears that list; each gathered name
		// is afterwards passed to select on every row still in it.
		for(Object o : pendingCarTypeRows)
		{
			CarTypeRow ctr = (CarTypeRow)o ;
			for(String carType : (List<String>)ctr.getSelectedNames())
			{
				if((!carType.equals("")) && (!carTypeList.contains(carType)))
					carTypeList.add(carType) ;
			}
		}
		
		//重新整理叫車服務種類
		refreshServiceList() ;
		
		//重選已選中的項目
		for(String carType : (List<String>)carTypeList)
		{
			if(carType.equals(""))
				continue ;			
			//處理現有車種清單
			for(Object o : pendingCarTypeRows)
			{
				CarTypeRow ctr = (CarTypeRow)o ;
				ctr.select(carType) ;
			}
		}
    }
    
    
    /**
     * 解析伺服器回應，處理優惠券查詢結果
     */
    @Override
    public Bundle parseResponse(String v, 
    							      String actFilter, 
    							      String clientOrderID,
    							      boolean isOtherClient)
    {
    	//——<觸發事件>——//
    	NetworkService.log("ActKey", actFilter) ;
    	// Handles a server reply: the wait dialog for this order is closed first, then each record
    	// is decrypted and split into key=value fields. The returned bundle's "isBreak" is true
    	// only when actFilter matched and the act was GetMyCoupons.
    	closeWaitDialog(clientOrderID) ;
    	
    	//——<處理接收的內容>——//
    	Bundle b = new Bundle() ;
    	try
    	{
    		String act = "" ;
    		String couponForPassengerList = "" ;
    		String couponDynamicList = "" ;
    		
    		// The filter check sits at the top of the loop, so the record whose Act matched is
    		// read in full and only the records after it are skipped. With an empty actFilter
    		// every record is read, and the last Act wins.
    		String[] recordList = v.split(recordSeparator);
    		for(String record : recordList)
            {
    			if(!actFilter.equals("") && act.equals(actFilter))
    				break ;
    			
    			//解密取得欄位集
    			record = record.replaceAll(startMarker, "");    			 
				// startMarker is treated as a regular expression by replaceAll before the record
				// is decrypted.
				String s = AesCipher.decrypt(record, null) ;		
				NetworkService.log("Read", s);
				String[] recordFields = s.split("\\^");
				for(String t : recordFields)
				{
					// Only the first "=" separates key from value, e.g. "Reason=a=b" gives key
					// "Reason" and value "a=b"; fields without "=" are skipped.
					int j = t.indexOf("=") ;		//只取得首個等號作為分隔
					if (j == -1)
						continue;
					String[] c = new String[2] ;
					c[0] = t.substring(0, j) ;
					c[1] = t.substring(j + 1) ;
                    if(c[0].equals("Act"))
                        act = c[1] ;
                    else if(c[0].equals("Result")) {}
                    else if(c[0].equals("Reason")) {}
                    else if(c[0].equals("CouponForPassengerList"))
                        couponForPassengerList = c[1] ;
                    else if(c[0].equals("CouponDynamicList"))
                        couponDynamicList = c[1] ;
				}
            }
    		
    		boolean isBreak = act.equals(actFilter) ;
    		if(actFilter.equals("") || isBreak)
    		{
    			//——<立即回應指令>——//
            	if(act.equals("GetMyCoupons"))
                {
                	//解析結果：* 分隔優惠券，| 分隔欄位，` 分隔名稱與值
                	final String finalCouponForPassengerList = couponForPassengerList ;
            		final String finalCouponDynamicList = couponDynamicList ;
                	// The coupon dialog is built inside runOnUiThread, so it runs on the UI thread
                	// whatever thread delivered the reply.
                	runOnUiThread(new Runnable()
                	{
                		public void run()
                		{
                			List coupons = new ArrayList() ;                			
                			// "*" separates coupons, "|" separates fields and "`" separates name
                			// from value. Example: "CouponNo`A1|Name`X*CouponNo`B2" gives two
                			// bundles; pairs without a value are dropped.
                			String[] ca1 = finalCouponForPassengerList.split("\\*") ;
		                	for(String s1 : ca1)
		                	{
		                		if(s1.equals(""))
		                			continue ;
		                		Bundle c = new Bundle() ;
		                		String[] ca2 = s1.split("\\|") ;
		                		for(String s2 : ca2)
		                		{
		                			String[] ca3 = s2.split("\\`") ;
		                			if(ca3.length >= 2)
		                				c.putString(ca3[0], ca3[1]) ;                			
		                		}
		                		coupons.add(c) ;
		                	}
		                	
		                	// Dynamic coupons are added after the passenger coupons, in one list
		                	// shown in that order.
		                	ca1 = finalCouponDynamicList.split("\\*") ;
		                	for(String s1 : ca1)
		                	{
		                		if(s1.equals(""))
		                			continue ;
		                		Bundle c = new Bundle() ;
		                		String[] ca2 = s1.split("\\|") ;
		                		for(String s2 : ca2)
		                		{
		                			String[] ca3 = s2.split("\\`") ;
		                			if(ca3.length >= 2)
		                				c.putString(ca3[0], ca3[1]) ;                			
		                		}
		                		coupons.add(c) ;
		                	}
		                	if(coupons.size() > 0)
		    				{
		                		//——<優惠券對話框>——//
		                		CouponAdapter ca = new CouponAdapter(context, coupons) ;
		    					AlertDialog.Builder dialog = new AlertDialog.Builder(context) ;
		    					dialog.setAdapter(ca, new DialogInterface.OnClickListener()
		    					{
		    						public void onClick(DialogInterface dialog, int which)
		    						{
		    							dialog.dismiss() ;
		    							//取得訊息
		    							Bundle b = (Bundle)coupons.get(which) ;
		    			    			// Choosing a coupon copies its CouponNo into couponEdit,
		    			    			// and buildDispatchRequest later sends it.
		    			    			if(b.containsKey("CouponNo"))
		    			    				couponEdit.setText(b.getString("CouponNo")) ;
		    						}
		    					});	
		    					dialog.setTitle("可用優惠券") ;
		    					dialog.show() ;
		    				}
		                	else
		                		showMessage("無優惠券") ;
                		}
                	});
                }	//End if(act.equals("GetMyCoupons"))
            	else { isBreak = false ; }
            	//——<立即回應指令>——//    		    		
    		}
    		b.putBoolean("isBreak", isBreak) ;
    	}
    	catch(Exception ex) 
    	{
    		NetworkService.log("Ex", ex.getMessage()) ;
    		// Any parse or decrypt failure leaves isBreak false.
    		if(b.containsKey("isBreak"))
            	b.remove("isBreak");
        	b.putBoolean("isBreak", false) ;
    	}
    	return b ;
    	//——<處理接收的內容>——//
    }	//End public Bundle parseResponse(...)


	/**
	 * Builds the screen in an order its steps need. initViews restores the defaults that
	 * loadCarTypeImages matches against. The car-type button sets carTypeText, which the send
	 * paths read. refreshServiceList uses the selectedFleet chosen from the images.
	 * readIntentExtras fills the fare texts into the rows already built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.now_call);

		initActivity() ;
		
		//設定工具列
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setBackgroundResource(R.color.main);
    	TextView title = (TextView)toolbar.findViewById(R.id.title);
    	title.setText("");
    	setTitle("");
		
		initViews();		//初始化各View
		
		loadCarTypeImages() ;	//讀取車種對應圖片
		
		setupCarTypeButton() ;		//設定車種按鈕
		
		//重新整理服務類型
		refreshServiceList() ;
		
		//讀入畫面初始資訊
		readIntentExtras();
        
        //多個選項時，按鈕顯示展開圖示
        try
        {
			// The expander icon is shown only where there is a real choice. The payment count is
			// taken before the asynchronous wallet callback can remove an entry.
			Drawable drawable = ContextCompat.getDrawable(context, R.drawable.expander_open_black) ;
			if(paymentMethods.size() > 1)
			{
				paymentButton.setCompoundDrawablesWithIntrinsicBounds(null,
														   null, 
														   drawable,
														   null);	
			}
			else
				paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			if(fleets.size() > 1)
			{
				fleetButton.setCompoundDrawablesWithIntrinsicBounds(null,
														   null, 
														   drawable,
														   null);	
			}
			else
				fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        catch(Exception e) {}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	/**
	 * 取得車隊對應的車資估算
	 */
	private FareCalculator getFareEstimate(String fleet)
	{
		// Index of the first mtpInfoList record that starts with fleet; the test looks at the
		// whole record string, so a record whose name only begins with fleet also matches. -1 is
		// passed when none match, together with the trip distance.
		int index = 0 ;
		Iterator iterator = NetworkService.mtpInfoList.iterator() ;
		while(iterator.hasNext())
		{
			if(((String)iterator.next()).startsWith(fleet))
				return new FareCalculator(index, distance) ;
			index++ ;
		}
		//找不到對應車隊
		return new FareCalculator(-1, distance) ;
	}
	
	
	/**
	 * 檢查叫車時間是否已超過
	 */
	private boolean isCallTimeExpired()
    {
		//本地參數檢查
		if(!callTimeLimit.equals(""))
        {
			//是否逾時
			String nowTime;
            // An empty deadline never blocks. Otherwise the current time is compared as text with
            // callTimeLimit, and when it is later a warning appears whose button closes the
            // screen; true tells the caller to stop.
            try
            {
                nowTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                if (nowTime.compareTo(callTimeLimit) > 0)
                {
                    //讓使用者知道時間已超過。
                    showMessage(R.drawable.warn, "", "叫車時間已超過\n" + callTimeLimit + "\n請重新操作。", new TagClickListener()
                    {
                        public void onClick(View v)
                        {
                            super.onClick(v);
                            finish();
                        }
                    });
                    return true;
                }
            }
            catch(Exception ex){}
        }

        return false;
    }
	
	
	/**
	 * 組合發出給派遣中心的訊息內容
	 * @param s_Fleet
	 *  		  調派車隊
	 * @param s_AddrMemo
	 * 		      地址解釋
	 * @param s_SpecialNotice
	 * 		      特別注意事項
	 * @param s_CouponNo		      
	 * 		      優惠券編號
     */
	private String buildDispatchRequest(String s_Fleet,
									    String s_AddrMemo,
									    String s_SpecialNotice,
									    String s_CouponNo)
	{
		//組合調派字串
		String memo = s_AddrMemo ;
		// Builds "%Act=DispatchTaxiFee^..." from the current view state. NeedCars is fixed at 1,
		// and the Fleet, address, fare, payment and optional fields follow. It returns "" only
		// when a checked reservation time is no longer in the future.
		String s_TaxiService = serviceText.getText().toString();
		String s_NeedCars = "1"; 
		String s_CarType = carTypeText.getText().toString();
		String subFleet = "" ;
		// Same selected-cell scan and carPictureMap reverse lookup as the designation path, so
		// both paths send the same SubFleet.
		for(Object o : carTypeRows)
		{
			CarTypeRow ctr = (CarTypeRow)o ;
			for(int i=0; i<3; i++)
			{
				Object v = ((LinearLayout)ctr.cells.get(i)).getTag();
				if(v != null)
				{
					if((Boolean)v == true)
					{
						subFleet = ctr.names[i] ;
						break ;
					}
				}
			}
		}
		for(String s : (Set<String>)NetworkService.carPictureMap.keySet())
		{
			String s1 = (String)NetworkService.carPictureMap.get(s) ;
			if(!subFleet.equals("") && s1.startsWith(subFleet))
			{
				subFleet = s ;
				break ;
			}
		}
		
		double estimatedFee = 0.0f ;
		double feeFloor = 0.0f ;
		double feeTop = 0.0f ;
		// The fare fields are sent as 0 unless there is a trip distance and a selected sub-fleet.
		if((distance > 0) && (!subFleet.equals("")))
		{
			FareCalculator fc = getFareEstimate(subFleet) ;	
			//計算車資
			estimatedFee = fc.estimatedFee ;
			feeFloor = fc.feeFloor ;
			feeTop = fc.feeTop ;
        }
		
		String lon = "";
		String lat = "";
		if(startPoint != null)
		{
			lon = String.valueOf(startPoint.longitude);
			lat = String.valueOf(startPoint.latitude);
			if(lon.length() > 10)
				lon = lon.substring(0, 10);
			if(lat.length() > 9)
				lat = lat.substring(0, 9);	
		}
		
		//地址分析
		String[] address = NetworkService.parseAddress(context, pickupAddress);
        // The order id is the prefix plus a timestamp. "SS" prints milliseconds with at least two
        // digits, so its length varies, e.g. 5 ms gives "05" and 123 ms gives "123".
        String s_ClientOrderID = NetworkService.orderIdPrefix + new SimpleDateFormat("yyMMddHHmmssSS").format(new Date());
        // parseAddress returns county, town, street, section, lane, alley, road number and
        // sub-alley at indexes 0 to 7; note that RoadNo is index 6 and SubAlley index 7.
        String s_County = address[0];
        String s_Town = address[1];
        String s_Street = address[2];
        String s_PSection = address[3];
        String s_Lane = address[4];	
        String s_Alley = address[5];
        String s_SubAlley = address[7];
        String s_RoadNo = address[6];
        
        //去除地址的縣市資訊
        String cityName = s_County + s_Town ;
        // The county-and-town prefix is removed from destAddress in place. Example: cityName "CT"
        // and destination "CTMain St" become "Main St".
        if(!cityName.equals("") && destAddress.startsWith(cityName))
        	destAddress = destAddress.substring(cityName.length()) ;
        // When the parsed street does not end in 路, 街 or 道, the pickup text (minus cityName's
        // length) is moved into the memo ahead of the user's memo, and all street-level parts are
        // sent empty.
        if(!s_Street.endsWith("路") && !s_Street.endsWith("街") && !s_Street.endsWith("道"))
        {
        	//是否有行政區資訊
        	if(!cityName.equals(""))
                pickupAddress = pickupAddress.substring(cityName.length());
        	
        	if(!s_AddrMemo.equals(""))
                memo = pickupAddress + " " + s_AddrMemo;
            else
                memo = pickupAddress;
            
            s_Street = "";			
    		s_RoadNo = "";			
    		s_PSection = "";		
    		s_Lane = "";			
    		s_Alley = "";			
        	s_SubAlley = "";	    		
        }
        
        //此變數使用現在有資訊
        if(extras != null)
        {
        	//處理訊息
        	if(extras.containsKey("County"))
        		s_County = extras.getString("County");
        	// Address parts supplied in the intent extras take precedence over the parsed ones.
        	if(extras.containsKey("Town"))
        		s_Town = extras.getString("Town");		
    		if(extras.containsKey("Road"))
    			s_Street = extras.getString("Road");
    		if(extras.containsKey("PSection"))
    			s_PSection = extras.getString("PSection");
    		if(extras.containsKey("Lane"))
    			s_Lane = extras.getString("Lane");		
            if(extras.containsKey("Alley"))
            	s_Alley = extras.getString("Alley");
            if(extras.containsKey("SubAlley"))
            	s_SubAlley = extras.getString("SubAlley");	    		
    		if(extras.containsKey("RoadNo"))
    			s_RoadNo = extras.getString("RoadNo");
        }
        
        //取付款方式
        String paymentMethod = paymentButton.getText().toString() ;
        
        //——<確定是否要預約>——//
        String send = "" ;
        //是否要預約
        if(reserveCheckBox.isChecked())
        {
        	//是否大於目前時間
			boolean isValid = reserveTime.after(Calendar.getInstance()) ;
			// A time that has passed since it was picked stops the send with a message; both
			// callers return when they get "".
			if(!isValid)
			{
				showMessage("預約時間已過。") ;
				return "" ;
			}
			
			send = "%Act=DispatchTaxiFee^" +
				   "ClientOrderID=" + s_ClientOrderID + "^" +
				   "PnrID=" + NetworkService.passengerId + "^" +
				   "PnrPhone=" + NetworkService.phoneNumber + "^" +
				   "County=" + s_County + "^" +
				   "Town=" + s_Town + "^" +
				   "Street=" + s_Street + "^" +
				   "PSection=" + s_PSection + "^" +
				   "Lane=" + s_Lane + "^" +
				   "Alley=" + s_Alley + "^" +
				   "SubAlley=" + s_SubAlley + "^" +
				   "RoadNo=" + s_RoadNo + "^" +
				   "Lon=" + lon + "^" +
				   "Lat=" + lat + "^" +
				   "InLineNo=0^" +
				   "TaxiFeeTop=" + String.valueOf((int)feeTop) + "^" +			//參考運價
				   "TaxiFeeBottom=" + String.valueOf((int)feeFloor) + "^" +		//參考運價
				   "EstimatedTaxiFee=" + String.valueOf((int)estimatedFee) + "^" +	//參考運價
				   "AddrMemo=" + memo + "^" +
				   "SpecialNotice=" + s_SpecialNotice + "^" +
				   "TransitDistance=" + String.valueOf(distance) + "^" +
				   "DestAddr=" + destAddress + "^" +
				   "TaxiService=" + s_TaxiService + "^" +
				   "NeedCars=" + s_NeedCars + "^" +
				   "PaymentMethod=" + paymentMethod + "^" +
				   "Fleet=" + s_Fleet;
			// ReqCarType and CouponNo are appended only when they are not empty. A reservation
			// adds AppointDT as "yyyy/MM/dd HH:mm" and IsReserve=Yes.
			if(!s_CarType.equals(""))
				send += "^ReqCarType=" + s_CarType ;
			
			//附加優惠券編號
			if(!s_CouponNo.equals(""))
				send += "^CouponNo=" + s_CouponNo ;
						
			String ts = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(reserveTime.getTime()) ;
			send += "^AppointDT=" + ts ;
			send += "^IsReserve=Yes" ;
        }
        else
        {
        	send = "%Act=DispatchTaxiFee^" +
 				   "ClientOrderID=" + s_ClientOrderID + "^" +
 				   "PnrID=" + NetworkService.passengerId + "^" +
 				   "PnrPhone=" + NetworkService.phoneNumber + "^" +
 				   "County=" + s_County + "^" +
 				   "Town=" + s_Town + "^" +
 				   "Street=" + s_Street + "^" +
 				   "PSection=" + s_PSection + "^" +
 				   "Lane=" + s_Lane + "^" +
 				   "Alley=" + s_Alley + "^" +	
 				   "SubAlley=" + s_SubAlley + "^" +
 				   "RoadNo=" + s_RoadNo + "^" +
 				   "Lon=" + lon + "^" +
 				   "Lat=" + lat + "^" +
 				   "InLineNo=0^" +
 				   "TaxiFeeTop=" + String.valueOf((int)feeTop) + "^" +			//參考運價
 				   "TaxiFeeBottom=" + String.valueOf((int)feeFloor) + "^" +		//參考運價
 				   "EstimatedTaxiFee=" + String.valueOf((int)estimatedFee) + "^" +	//參考運價
 				   "AddrMemo=" + memo + "^" +
 				   "SpecialNotice=" + s_SpecialNotice + "^" +
 				   "TransitDistance=" + String.valueOf(distance) + "^" +
 				   "DestAddr=" + destAddress + "^" +
 				   "TaxiService=" + s_TaxiService + "^" +
 				   "NeedCars=" + s_NeedCars + "^" +
 				   "PaymentMethod=" + paymentMethod + "^" +
 				   "Fleet=" + s_Fleet;
			if(!s_CarType.equals(""))
				send += "^ReqCarType=" + s_CarType ;
			
			//附加優惠券編號
			if(!s_CouponNo.equals(""))
				send += "^CouponNo=" + s_CouponNo ;
        	
        	// The immediate-call branch has the same fields as the reservation branch, with
        	// IsReserve=No and no AppointDT.
        	send += "^IsReserve=No" ;
        }
        
        //子車隊
        if(!subFleet.equals(""))
        {
        	//計費參數
			String meterFactor = getFleetRecord(subFleet) ;
        	// When a sub-fleet was found, SubFleet and MTP=1 are added, plus MeterFactor when its
        	// record has at least seven fields.
        	send += "^SubFleet=" + subFleet ;
        	send += "^MTP=1" ;
        	if(!meterFactor.equals(""))
        		send += "^MeterFactor=" + meterFactor ;
        }
		//——<確定是否要預約>——//
		
		return send ;
	}
    
    
    /**
     * Google API 連線失敗時不處理
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

}
