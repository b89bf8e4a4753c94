/*
 * Shows the trip details passed in the starting Intent and lets the user add service and notice
 * choices, an optional or required reservation time and a pickup address picked on a map, then
 * sends a DispatchShuttle request string to MapsActivity's handler. onCreate sets the layout and
 * calls initViews, which reads the extras, fills the labels, wires the buttons through
 * initListeners and asks the map fragment for its map. Once the map is ready, onMapReady places
 * the camera, fills the address field and starts an address search or locks the field, depending
 * on allowInputAddress. The date and time dialogs write reservationTimeText in the same
 * "yyyy/MM/dd HH:mm" form that confirm parses back. The address field's tag carries the LatLng
 * that confirm reads.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.CheckableItemAdapter;

import app.maps.AddressSearchTask;
import app.maps.NearbyAddressTask;
import app.util.DistanceCalculator;
import app.util.FleetInfo;
import app.util.ForbiddenCharWatcher;
import app.util.ItemViewHolder;
import app.util.MessageCodes;
import app.util.SelectableItem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that the map fragment requested at the end of initListeners
 * hands its GoogleMap to onMapReady.
 */
public class TravelCallActivity2 extends BaseActivity
implements OnMapReadyCallback {
	//-- 地圖管理器
	private GoogleMap googleMap = null;
	
	TextView codeText = null;
	TextView shuttleServiceText = null;
	TextView specialNoticeText = null;
	TextView destText = null;
	TextView carTypeText = null;
	TextView carText = null;
	TextView custAddrText = null;
	TextView feeText = null;
	TextView memoText = null;
	EditText addressInput = null;
	
    Button confirmButton = null;
    Button cancelButton = null;
    Button shuttleServiceButton = null;
    Button specialNoticeButton = null;
    LinearLayout shuttleServiceLayout = null;
    LinearLayout specialNoticeLayout = null;
    TextView reservationLabel = null;
    TextView reservationTimeText = null;
    CheckBox reservationCheckBox = null;
    
	LinearLayout reservationLayout = null;	
	
    Bundle extras = null;
    /**
     * Minutes of lead time read from the extras. Above 0 a reservation is required and must be
     * more than this many minutes away; below 0 the reservation controls are hidden; 0 (also the
     * result of a missing or unparsable value) leaves the reservation optional.
     */
    int reservationMins = 0;
    /**
     * Empty by default, so the picker loops and the filtering in initViews do nothing when the
     * extras carry no list.
     */
    String[] shuttleServiceOptions = new String[0];
    String[] specialNoticeOptions = new String[0];
       
	String travelCode = "";
	/**
	 * Upper-cased on read; the values "1" and "2" switch on typed-address mode in initViews,
	 * confirm and onMapReady alike.
	 */
	String allowInputAddress = "";
	String county = "", town = "", custAddrMemo = "";
	String dest = "";
	String carType = "";
	String car = "";
	String fee = "";
	String travelMemo = "";
	
    ImageView locateButton = null;
	/**
	 * Besides its text, this field's tag holds the LatLng that confirm uses as the pickup point; a
	 * camera move clears both.
	 */
	private EditText addressEdit = null;
    /**
     * Last camera target that started a nearby-address lookup, starting at the device or fallback
     * location; onCameraIdle compares new targets against it.
     */
    LatLng currentLatLng = null;
    
    /**
     * At most one task of each kind runs at a time: a running task is cancelled and dropped before
     * a new one replaces it.
     */
    AddressSearchTask addressSearchTask = null;	
    NearbyAddressTask nearbyAddressTask = null;	
    
    /**
     * Binds the views, reads every extra into fields and applies them to the layout, then reduces
     * the globally selected services and notices to those this trip offers.
     */
    private void initViews() {
		locateButton = (ImageView) findViewById(R.id.btnLocate);
		addressEdit = (EditText) findViewById(R.id.edAddress);
		codeText = (TextView) findViewById(R.id.textCode);
		destText = (TextView) findViewById(R.id.textDest);
		carTypeText = (TextView) findViewById(R.id.textCarType);
		carText = (TextView) findViewById(R.id.textCar);
		custAddrText = (TextView) findViewById(R.id.textCustAddr);
		feeText = (TextView) findViewById(R.id.textFee);
		shuttleServiceText = (TextView) findViewById(R.id.textShuttleService);
		specialNoticeText = (TextView) findViewById(R.id.textSpecialNotice);
		memoText = (TextView) findViewById(R.id.textMemo);
		addressInput = (EditText) findViewById(R.id.addressInput);
		shuttleServiceButton = (Button) findViewById(R.id.btnShuttleService);
		specialNoticeButton = (Button) findViewById(R.id.btnSpecialNotice);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
	    cancelButton = (Button) findViewById(R.id.btnCancel);
	    reservationLabel = (TextView) findViewById(R.id.reservationLabel);
	    reservationTimeText = (TextView) findViewById(R.id.reservationTimeText);
		reservationCheckBox = (CheckBox) findViewById(R.id.reservationCheckBox);
		reservationLayout = (LinearLayout) findViewById(R.id.reservationLayout);
		shuttleServiceLayout = (LinearLayout) findViewById(R.id.shuttleServiceLayout);
		specialNoticeLayout = (LinearLayout) findViewById(R.id.specialNoticeLayout);
		
	    // Runs before the extras are read, so the listeners only read fields when clicked; this
	    // call also requests the map, whose onMapReady uses county, town and custAddrMemo set
	    // below.
	    initListeners();
	    
		extras = this.getIntent().getExtras(); 
		if(extras != null) {
	        if(extras.containsKey("TravelCode")) {
	        	travelCode = extras.getString("TravelCode");
	        }
	        if(extras.containsKey("AllowInputAddress")) {
	        	allowInputAddress = extras.getString("AllowInputAddress").toUpperCase();
	        }
	        if(extras.containsKey("County")) {
	        	county = extras.getString("County");
	        }
	        if(extras.containsKey("Town")) {
	        	town = extras.getString("Town");
	        }
	        if(extras.containsKey("CustAddrMemo")) {
	        	custAddrMemo = extras.getString("CustAddrMemo");
	        }
	        if(extras.containsKey("Dest")) {
	        	dest = extras.getString("Dest");
	        }
	        if(extras.containsKey("CarType")) {
	        	carType = extras.getString("CarType");
	        }
	        if(extras.containsKey("Car")) {
	        	car = extras.getString("Car");
	        }
	        if(extras.containsKey("Fee")) {
	        	fee = extras.getString("Fee");
	        }
	        if(extras.containsKey("TravelMemo")) {
	        	travelMemo = extras.getString("TravelMemo");
	        }
	        if(extras.containsKey("ReservationMins")) {
	        	// A blank or non-numeric value is ignored and leaves reservationMins at 0, making
	        	// the reservation optional.
	        	String str = extras.getString("ReservationMins");
	        	if(!str.equals("")) {
	        		try {
	        			reservationMins = Integer.parseInt(str);
	        		} catch(Exception e) {
	        			
	        		}
	        	}
	        }	        
	        if(extras.containsKey("ShuttleService")) {
	        	shuttleServiceOptions = extras.getStringArray("ShuttleService");
	        	// A list made of one empty string means the trip has no such options, so the whole
	        	// row is hidden.
	        	if(shuttleServiceOptions.length == 1) {
	        		if(shuttleServiceOptions[0].equals("")) {
	        			shuttleServiceLayout.setVisibility(View.GONE);
	        		}
	        	}
	        }
	        if(extras.containsKey("ShuttleSpecialNotice")) {
	        	specialNoticeOptions = extras.getStringArray("ShuttleSpecialNotice");
	        	if(specialNoticeOptions.length == 1) {
	        		if(specialNoticeOptions[0].equals("")) {
	        			specialNoticeLayout.setVisibility(View.GONE);
	        		}
	        	}
	        }
    		
	        if(travelCode.equals("")) {
	        	codeText.setVisibility(View.GONE);	        	
	        } else {
	        	String s = "代碼:" + travelCode;
	        	codeText.setText(s);
	    		codeText.setVisibility(View.VISIBLE);
	        }
	        
	        // A positive limit relabels the checkbox as mandatory and colours it and the time row
	        // with highlightColor; confirm enforces the limit.
	        if(reservationMins > 0) {
	    		reservationCheckBox.setText("預約用車(必選)");
	    		reservationCheckBox.setTextColor(highlightColor);
	    		reservationLabel.setTextColor(highlightColor);
	    		reservationTimeText.setTextColor(highlightColor);
	        } else {
	        	if(reservationMins < 0) {
	        		reservationCheckBox.setVisibility(View.GONE);
	        		reservationLayout.setVisibility(View.GONE);
	        	}
	        }
	        // Only modes "1" and "2" allow typed addresses; in any other mode the confirm button
	        // is relabelled and onMapReady locks the address field.
	        if(allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
	        	setAddressInputEnabled(true);
	        } else {
	        	setAddressInputEnabled(false);
	        	confirmButton.setText("準備叫車");
	        }
			if(!dest.equals("")) {
				destText.setText(dest);
			} else {
				destText.setVisibility(View.GONE);
			}
			if(!carType.equals("")) {
				String s = "車型:" + carType;
				carTypeText.setText(s);
			} else {
				carTypeText.setVisibility(View.GONE);
			}
			if(!car.equals("")) {
				String s = "車種:" + car;
				carText.setText(s);
			} else {
				carText.setVisibility(View.GONE);
			}
			if(!fee.equals("")) {
				feeText.setText(fee);
			} else {
				feeText.setVisibility(View.GONE);
			}
			if(!travelMemo.equals("")) {
				memoText.setText(travelMemo);
			}
			
			// The watcher is attached to the memo input whose text is sent as AddrMemo in the
			// dispatch string.
			addressInput.addTextChangedListener(new ForbiddenCharWatcher(context, addressInput));
			
			custAddrText.setText(custAddrMemo);
			String[] countries = county.split("\\;");
		}
        
		// Keeps only the saved selections that this trip offers, in saved order: with "A; X ;C"
		// saved and options {A, B, C}, the result is "A;C", because each piece is trimmed and "X"
		// matches no option.
		String str = NetworkService.selectedShuttleService;
		String[] objArray = str.split(";");
		String tmpStr = "";
		for(int i = 0; i < objArray.length; ++i) {
			String obj = objArray[i].trim();
			if(!obj.equals("")) {
				for(int j = 0; j < shuttleServiceOptions.length; ++j) {
					if(shuttleServiceOptions[j].equals(obj)) {
						tmpStr += obj + ";";
						break;
					}
				}
			}
		}
		// Drops the separator added after the last kept entry; an empty result stays empty.
		if(tmpStr.endsWith(";")) {
			tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
		}
		shuttleServiceText.setText(tmpStr);
		
		str = NetworkService.selectedSpecialNotice;
		objArray = str.split(";");
		tmpStr = "";
		for(int i = 0; i < objArray.length; ++i) {
			String obj = objArray[i].trim();
			if(!obj.equals("")) {
				for(int j = 0; j < specialNoticeOptions.length; ++j) {
					if(specialNoticeOptions[j].equals(obj)) {
						tmpStr += obj + ";";
						break;
					}
				}
			}
		}
		if(tmpStr.endsWith(";")) {
			tmpStr = tmpStr.substring(0, tmpStr.length() - 1);
		}
		specialNoticeText.setText(tmpStr);
	}	
	
	private void setAddressInputEnabled(boolean enabled) {
    }  
    
	/**
	 * Installs the click handlers for locate, cancel, confirm, the two option pickers and the
	 * reservation checkbox, then requests the map asynchronously.
	 */
	private void initListeners() {
	    locateButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            String address = addressEdit.getText().toString();
	            addressEdit.requestFocus();
	            if (address.length() > 0) {	            	
	            	EditText edText = null;
	            	if(v instanceof EditText) {
	            		edText = (EditText)v;
	            	}
	            	
    				// Cancels any search still running so an older result cannot arrive after this
    				// one.
    				if(addressSearchTask != null) {
    					addressSearchTask.cancel();
    					addressSearchTask = null;
    				}
    				addressSearchTask = new AddressSearchTask(context, address, edText);
    				addressSearchTask.setShowProgress(true);
    				addressSearchTask.setMap(googleMap);
    				addressSearchTask.start();
    				
		          	CloseSoftKeyboard(addressEdit);
	            }
	        }
	    });
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	    
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// what TravelCallActivity's confirm does: the reservation's minutes, the address's parts, then DispatchShuttle
				if(reservationMins > 0) {
					// The parse reads the text written by showTimePicker; an empty or malformed
					// text leaves date null, which is rejected below, so a required reservation
					// cannot be confirmed without a picked time.
					Date date = null;
					try {
						date = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(reservationTimeText.getText().toString());
					} catch (Exception e) {
					}
					// With reservationMins 30 and a time 20 minutes ahead, the gap is 1,200,000
					// ms, which is not above 1,800,000 ms, so the user is told the limit and the
					// reservation is cleared.
					if(date == null || date.getTime() - System.currentTimeMillis() <= reservationMins * 60 * 1000L) {
						showMessage(R.drawable.ic_error_outline_white_24dp, "限制前" + reservationMins + "分鐘預約。");
						reservationCheckBox.setChecked(false);
						reservationTimeText.setText("");
						return;
					}
				}
				// Index use follows the message below: 0 county, 1 town, 2 street, 3 section, 4
				// lane, 5 alley, 6 road number, 7 sub-alley.
				String[] parts = NetworkService.parseAddress(context, addressEdit.getText().toString().trim());
				// A coordinate is present only if something stored a LatLng in the tag since the
				// last camera move cleared it.
				LatLng latLng = addressEdit.getTag() instanceof LatLng ? (LatLng) addressEdit.getTag() : null;
				if(allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
					// In typed-address mode a town is required, plus a street or a lane; the toast
					// names the first missing part.
					if(parts[1].equals("") || (parts[2].equals("") && parts[4].equals(""))) {
						Toast.makeText(context, parts[1].equals("") ? "請輸入區/鄉/鎮。" : "請輸入路名。", Toast.LENGTH_SHORT).show();
						return;
					}
				} else if(extras != null && extras.containsKey("Lat") && extras.containsKey("Lon")) {
					// Outside typed-address mode, Lat and Lon extras, when both are present,
					// replace the tag coordinate; a non-numeric value makes parseDouble throw.
					latLng = new LatLng(Double.parseDouble(extras.getString("Lat")), Double.parseDouble(extras.getString("Lon")));
				}
				// Reached with null when no LatLng was tagged and no Lat/Lon extras applied, so
				// the request is refused.
				if(latLng == null) {
					showMessage(R.drawable.ic_error_outline_white_24dp, "無法辨識的地址,請確認地址是否有誤。");
					return;
				}
				// the first fleet that runs the route (its FleetList, split by ;), else the login's first fleet
				String fleet = extras != null && !extras.getString("FleetList", "").equals("") ? extras.getString("FleetList").split(";")[0]
						: NetworkService.fleetInfoList.size() > 0 ? ((FleetInfo) NetworkService.fleetInfoList.get(0)).getName() : "";
				// Fields are "key=value" pairs joined by "^" after "%Act=DispatchShuttle", and "$"
				// is appended when sent. ClientOrderID is the prefix plus a yyMMddHHmmssSS
				// timestamp. PaymentMethod keeps the text before the first "|" and then before the
				// first "`", so "X`1|Y`2" gives "X". AppointDT is empty when no time was picked.
				String text = "%Act=DispatchShuttle^ClientOrderID=" + NetworkService.orderIdPrefix + new SimpleDateFormat("yyMMddHHmmssSS").format(new Date())
						+ "^PnrID=" + NetworkService.passengerId + "^PnrPhone=" + NetworkService.phoneNumber + "^County=" + parts[0] + "^Town=" + parts[1]
						+ "^Street=" + parts[2] + "^PSection=" + parts[3] + "^Lane=" + parts[4] + "^Alley=" + parts[5] + "^SubAlley=" + parts[7]
						+ "^RoadNo=" + parts[6] + "^Lon=" + latLng.longitude + "^Lat=" + latLng.latitude + "^InLineNo=0^IsReserve=" + (reservationCheckBox.isChecked() ? "Yes" : "No")
						+ "^AppointDT=" + reservationTimeText.getText() + "^TravelCode=" + travelCode + "^AddrMemo=" + addressInput.getText() + "^NeedCars=1^Fleet=" + fleet
						+ "^PaymentMethod=" + NetworkService.paymentMethod.split("\\|")[0].split("`")[0] + "^chkpoint=false";
				// Service and notice keys are added only when something was selected.
				if(!shuttleServiceText.getText().toString().trim().equals("")) text += "^TaxiService=" + shuttleServiceText.getText().toString().trim();
				if(!specialNoticeText.getText().toString().trim().equals("")) text += "^SpecialNotice=" + specialNoticeText.getText().toString().trim();
				// With no handler the request is not sent and the screen stays open.
				if(MapsActivity.handler != null) {
					MapsActivity.handler.sendMessage(MapsActivity.handler.obtainMessage(MessageCodes.SEND_DISPATCH, text + "$"));
					finish();
				}
			}
		});
		
		shuttleServiceButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams") @SuppressWarnings("rawtypes")
			@Override
			public void onClick(View v) {
				// Lists each non-empty option, pre-checked when it appears exactly among the
				// ";"-separated entries already shown.
				List<SelectableItem> items = new ArrayList<SelectableItem>();
				
				for(int i = 0; i < shuttleServiceOptions.length; ++i) {
					String item = shuttleServiceOptions[i];
					if(!item.equals("")) {
						String str = shuttleServiceText.getText().toString();
						String[] objArray = str.split(";");
						boolean isChecked = false;
						for(int j = 0; j < objArray.length; ++j) {
							if(item.equals(objArray[j])) {
								isChecked = true;
								break;
							}
						}
						SelectableItem obj = new SelectableItem(item);
						obj.setSelected(isChecked);
						items.add(obj);
					}
				}
				
				int size = items.size();
				// Every option was empty, so there is nothing to show.
				if(size == 0) {
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        LayoutInflater inflater = LayoutInflater.from(context);
				View dialogView = inflater.inflate(R.layout.list_dialog, null);            	
				
				ListView listView = (ListView) dialogView.findViewById(R.id.lv);
				
				builder.setView(dialogView);
				builder.setTitle("請選擇服務類型");
				
				CheckableItemAdapter adapter = new CheckableItemAdapter(context, items);
				listView.setAdapter(adapter);
				listView.setBackgroundColor(Color.WHITE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?>  parent, View  view, int position, long  id)  {
						// The adapter's row holder exposes the checkbox, whose tag is the row's
						// SelectableItem; both are toggled so the item state read on OK matches
						// what the user sees.
						CheckBox cbox = ((ItemViewHolder)view.getTag()).getCheckBox();
						SelectableItem obj = (SelectableItem) cbox.getTag();
						boolean isChecked = !obj.isSelected();
						cbox.setChecked(isChecked);							
						obj.setSelected(isChecked);
					}	            	
	            });
				
		    	// OK rejoins the checked items with ";" in option order, replacing the shown text;
		    	// cancel leaves it as it was.
		    	builder.setPositiveButton(R.string.alert_dialog_ok,
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
						
		    			String str = "";
		    			for(int i = 0; i < items.size(); ++i) {
		    				SelectableItem obj = items.get(i);
		    				String text = obj.getText().trim();
		    				boolean isChecked = obj.isSelected();
		    				if(isChecked) {
		    					if(!text.equals("")) {
		    						str += obj.getText();
		    						str += ";";
		    					}
		    				}
		    			}
		    			if(str.endsWith(";")) {
		    				str = str.substring(0, str.length() - 1);
		    			}
		    			shuttleServiceText.setText(str);
		    		}
		    	});
		    	builder.setNegativeButton(R.string.alert_dialog_cancel,
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
		    		}
		    	});
		    	builder.show();
			}
		});		
		
		// Same flow as the service picker, but over specialNoticeOptions and writing
		// specialNoticeText.
		specialNoticeButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams") @SuppressWarnings("rawtypes")
			@Override
			public void onClick(View v) {
				List<SelectableItem> items = new ArrayList<SelectableItem>();
				for(int i = 0; i < specialNoticeOptions.length; ++i) {
					String item = specialNoticeOptions[i];
					if(!item.equals("")) {
						String str = specialNoticeText.getText().toString();
						String[] objArray = str.split(";");
						boolean isChecked = false;
						for(int j = 0; j < objArray.length; ++j) {
							if(item.equals(objArray[j])) {
								isChecked = true;
								break;
							}
						}
						SelectableItem obj = new SelectableItem(item);
						obj.setSelected(isChecked);
						items.add(obj);
					}
				}
				
				int size = items.size();
				if(size == 0) {
					Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        LayoutInflater inflater = LayoutInflater.from(context);
				View dialogView = inflater.inflate(R.layout.list_dialog, null);            	
				
				ListView listView = (ListView) dialogView.findViewById(R.id.lv);
				
				builder.setView(dialogView);
				builder.setTitle("請選擇特別交代事項");
				
				CheckableItemAdapter adapter = new CheckableItemAdapter(context, items);
				listView.setAdapter(adapter);
				listView.setBackgroundColor(Color.WHITE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?>  parent, View  view, int position, long  id)  {
						CheckBox cbox = ((ItemViewHolder)view.getTag()).getCheckBox();
						SelectableItem obj = (SelectableItem) cbox.getTag();
						boolean isChecked = !obj.isSelected();
						cbox.setChecked(isChecked);							
						obj.setSelected(isChecked);
					}	            	
	            });
				
		    	builder.setPositiveButton(R.string.alert_dialog_ok,
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
						
		    			String str = "";
		    			for(int i = 0; i < items.size(); ++i) {
		    				SelectableItem obj = items.get(i);
		    				String text = obj.getText().trim();
		    				boolean isChecked = obj.isSelected();
		    				if(isChecked) {
		    					if(!text.equals("")) {
		    						str += obj.getText();
		    						str += ";";
		    					}
		    				}
		    			}
		    			if(str.endsWith(";")) {
		    				str = str.substring(0, str.length() - 1);
		    			}
		    			specialNoticeText.setText(str);
		    		}
		    	});
		    	builder.setNegativeButton(R.string.alert_dialog_cancel,
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
		    		}
		    	});
		    	builder.show();
			}
		});
		
		// Checking starts the date dialog, which chains into the time dialog; unchecking clears
		// the time so confirm sends an empty AppointDT.
		reservationCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(reservationCheckBox.isChecked()) {
					showDatePicker();
				} else {
		    		reservationTimeText.setText("");					
				}
			}
		});
		
		//-- 建立地圖管理器物件
		SupportMapFragment mapFragment = (SupportMapFragment) 
				getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady; googleMap stays null until then.
		mapFragment.getMapAsync(this);
	}		
	
    /**
     * First step of picking a reservation: a date-only dialog that rejects past days and passes
     * the chosen day to showTimePicker.
     */
    private void showDatePicker() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.datetime_picker_dialog, null);            	
		
		builder.setView(dialogView);
		builder.setTitle("請輸入日期");
		
		final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
		TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
		
		// Both dialogs inflate the same layout and hide the picker they do not use.
		timePicker.setVisibility(View.GONE);
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The picker opens on today's date.
		datePicker.updateDate(year, month, day);
		
    	builder.setPositiveButton(R.string.ok,
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
				String year = String.valueOf(datePicker.getYear());
				// DatePicker months are zero-based, so one is added; month and day stay unpadded,
				// which the parse below accepts.
				String month = String.valueOf(datePicker.getMonth() + 1);
				String day = String.valueOf(datePicker.getDayOfMonth());
				
				try {
					SimpleDateFormat formatter = new SimpleDateFormat();
					formatter.applyPattern("yyyy/MM/dd HH:mm:ss");
					
					// Checking the chosen day at 23:59:59 lets today pass and only earlier days
					// fail.
					String formatStr = year + "/" + month + "/" + day + " 23:59:59";
					Date date = formatter.parse(formatStr);
					Date now = new Date();
					
					if(date.before(now)) {
						showMessage(R.drawable.ic_error_outline_white_24dp, "日期輸入有誤");
						reservationCheckBox.setChecked(false);
			    		reservationTimeText.setText("");					
					} else {
						// The date string is passed on unpadded; showTimePicker pads it when it
						// reformats the final value.
						showTimePicker(year + "/" + month + "/" + day);
					}
				} catch (Exception e) {
				}
    		}
    	});
    	// Cancelling drops the reservation so the checkbox never stays checked without a time.
    	builder.setNegativeButton("取消",
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
				reservationCheckBox.setChecked(false);
	    		reservationTimeText.setText("");					
    		}
    	});
    	
    	// Back is among the consumed keys, so together with the outside-touch setting below, only
    	// the two buttons close the dialog.
    	builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
    	    @Override
    	    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
    	        // consume every key except delete and the digit keys
    	        return keyCode != KeyEvent.KEYCODE_DEL
    	        		&& (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9);
    	    }
    	} );
    	
    	AlertDialog dialog = builder.show();
    	dialog.setCanceledOnTouchOutside(false);
    }
    
	/**
	 * Second step: a 24-hour time picker for dateStr that checks the chosen moment is in the
	 * future and outside the lead-time window before writing reservationTimeText.
	 */
	private void showTimePicker(String dateStr) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.datetime_picker_dialog, null);            	
		
		builder.setView(dialogView);
		builder.setTitle("請輸入時間(" + dateStr + ")");
		
		DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
		
		datePicker.setVisibility(View.GONE);
		
		timePicker.setIs24HourView(true);
		
		// The lead time used for the default time: reservationMins when positive, else 60.
		int mins = 60;
		if(reservationMins > 0) {
			mins = reservationMins;
		}
		
		Calendar cal = Calendar.getInstance();
		// One extra minute puts the default just past the limit, e.g. at 10:00 with
		// reservationMins 30 the picker opens at 10:31.
		cal.add(Calendar.MINUTE, mins + 1);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker.setHour(hour);
			timePicker.setMinute(minute);
		} else {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
		
    	builder.setPositiveButton(R.string.ok,
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			String hour = "";
    			String minute = "";
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					hour = String.valueOf(timePicker.getHour());
					minute = String.valueOf(timePicker.getMinute());
				} else {
					hour = String.valueOf(timePicker.getCurrentHour());
					minute = String.valueOf(timePicker.getCurrentMinute());
				}
				
				// Minutes are padded to two digits; the hour is not, and the parse below accepts
				// both forms.
				if(minute.length() == 1) {
					minute = "0" + minute;
				}
				
				try {
					SimpleDateFormat formatter = new SimpleDateFormat();
					formatter.applyPattern("yyyy/MM/dd HH:mm");
					
					String formatStr = dateStr + " " + hour + ":" + minute;
					Date date = formatter.parse(formatStr);
					Date now = new Date();
					
					// isLate stays true, meaning the time is acceptable, unless a positive limit
					// is set and the time is within that many minutes of now.
					boolean isLate = true;
					if(reservationMins > 0) {
				        Calendar c1 = Calendar.getInstance();
				        c1.setTime(date);				       
				        Calendar c2 = Calendar.getInstance();
				        // The absolute gap means times just in the past also count as too close;
				        // they are rejected as past times anyway.
				        long interval = Math.abs(c2.getTimeInMillis() - c1.getTimeInMillis());
				        NetworkService.log("Interval", String.valueOf(interval));
				        if(interval <= reservationMins * 60 * 1000) {
				        	isLate = false;
				        }
					}
					
					// A past time and a too-close time can both apply; their messages are joined
					// by a newline.
					if(date.before(now) || !isLate) {
						String msg = "";
						if(date.before(now)) {
							msg = "預約時間必須為未來時間";
						}
						if(!isLate) {
							if(!msg.equals(""))	{
								msg += "\n";
							}
							msg += "限制前" + String.valueOf(reservationMins) + "分鐘預約";
						}
						
						// Makes sure the message ends with the full-width full stop used by the
						// other messages.
						if(!msg.endsWith("。")) {
							msg += "。";
						}
						
						showMessage(R.drawable.ic_error_outline_white_24dp, msg);
						reservationCheckBox.setChecked(false);
			    		reservationTimeText.setText("");					
					} else {
						NetworkService.log("date", "isLate");
				        // Reformatting yields the padded "yyyy/MM/dd HH:mm" text that the confirm
				        // handler parses.
				        Calendar c1 = Calendar.getInstance();
				        c1.setTime(date);				       
				        SimpleDateFormat sdf = 
	                             new SimpleDateFormat("yyyy/MM/dd HH:mm");

				        formatStr = sdf.format(c1.getTime());
			            reservationTimeText.setText(formatStr);
					}
				} catch (Exception e) {
					
				}  				
    		}
    	});
    	builder.setNegativeButton("取消",
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
				reservationCheckBox.setChecked(false);
	    		reservationTimeText.setText("");					
    		}
    	});
    	builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
    	    @Override
    	    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
    	        // consume every key except delete and the digit keys
    	        return keyCode != KeyEvent.KEYCODE_DEL
    	        		&& (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9);
    	    }
    	} );
    	
    	AlertDialog dialog = builder.show();
    	dialog.setCanceledOnTouchOutside(false);
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_call_2);
				
        initActivity();
        
	    initViews();
    }
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		NetworkService.log("onMapReady", "start");
		this.googleMap = googleMap;

		// Fixed fallback used when lastKnownLocation returns null.
		currentLatLng = new LatLng(25.041568, 121.544030);
		Location location = lastKnownLocation();
		if(location != null) {
			currentLatLng = new LatLng(
					location.getLatitude(), location.getLongitude());
		}
		
		SharedPreferences sharedPreferences = 
    			getSharedPreferences("GoogleMap", Activity.MODE_PRIVATE);
		// Restores the zoom saved by the camera-move listener below, defaulting to 15.
		float zoom = sharedPreferences.getFloat("zoom", 15);
		
		this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoom));
		
		this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		// 地圖的使用者介面設定
		UiSettings settings = this.googleMap.getUiSettings();
		settings.setCompassEnabled(true);
		// Rotation and tilt are off; panning and zoom gestures plus zoom buttons stay on.
		settings.setRotateGesturesEnabled(false);
		settings.setTiltGesturesEnabled(false);
		settings.setScrollGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(true);
		settings.setMapToolbarEnabled(false);
		
		this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});
		this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				
			}
		});
		this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// Saves the zoom on every camera move, with a synchronous commit, so the next
				// visit reopens at the same level.
				SharedPreferences sharedPreferences = 
		    			getSharedPreferences("GoogleMap", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putFloat("zoom", googleMap.getCameraPosition().zoom);
				editor.commit();				
			}
		});
		this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// When the camera settles, its centre becomes the candidate pickup point.
				LatLng latLng = googleMap.getCameraPosition().target;
			    double lat = latLng.latitude;  
			    double lng = latLng.longitude;
			    
			    // A target exactly equal to currentLatLng means the camera did not move, so the
			    // address is kept.
			    if(currentLatLng != null && lat == currentLatLng.latitude && lng == currentLatLng.longitude) {
			    	return;
			    }
			    
			    if(addressEdit != null) {
		            DistanceCalculator distance = new DistanceCalculator(currentLatLng, latLng);
		            double kilometer = distance.getDistance();
		                	            
		            // Only a positive distance starts a new lookup.
		            if(kilometer > 0) {
		            	EditText f = addressEdit;
		            	// Clearing the tag removes the old coordinate, so confirm refuses until a
		            	// new LatLng is stored.
		            	f.setText("");
		            	f.setTag(null);
		            	
	    				if(nearbyAddressTask != null) {
	    					nearbyAddressTask.cancel();
	    					nearbyAddressTask = null;
	    				}
	    				
		            	Activity ctx = context;
				    	// Updated before the task starts so the next idle event is compared with
				    	// this point.
				    	currentLatLng = latLng;
		            	nearbyAddressTask = new NearbyAddressTask(ctx, currentLatLng, f, confirmButton);
		            	nearbyAddressTask.start();
		            }
			    }				
			}
		});
		
		// The field shows county plus town plus memo, or county, the all-area word and memo when
		// town is empty.
		String address = county + town;
	    EditText edText = addressEdit;
		edText.setText(address);
		
	    if(town.equals("")) {
			address = county + "全區" + custAddrMemo;
			edText.setText(address);
	    } else {			
			address = county + town + custAddrMemo;
			edText.setText(address);
	    }		

		if(allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
			if(addressSearchTask != null) {
				addressSearchTask.cancel();
				addressSearchTask = null;
			}
			// The search text is county + town + custAddrMemo even when town is empty, unlike the
			// text shown above.
			addressSearchTask = new AddressSearchTask(context, county + town + custAddrMemo, null);
			addressSearchTask.setShowProgress(true);
			addressSearchTask.setMap(googleMap);
			addressSearchTask.start();
		} else {
			// Outside typed-address mode the search row and locate button are hidden and the field
			// is disabled, leaving the extras' Lat/Lon to set the pickup point.
			View v = findViewById(R.id.searchLayout);
			v.setVisibility(View.GONE);
			
		    addressEdit.setEnabled(false);
		    locateButton.setVisibility(View.GONE);
		}
	}	
}
