/*
 * Shows taxis near a pickup point on a Google map and in a side list, and lets the passenger
 * assign one of them to the order. onMapReady copies the pickup address, coordinates and filters
 * from the launching intent into fields and calls searchNearbyCars, which marks the pickup point
 * and passes a caret-delimited GetNearByCar request to RequestTask. parseResponse decrypts and
 * splits GetNearByCar replies into one Bundle per car in carList, removes duplicates by a key that
 * depends on NetworkService.showFleet, and then, on the UI thread, fills the list, places markers
 * and opens a 180-second assignment window. Tapping a list row opens the matching marker's info
 * window, and tapping an info window opens showCarDialog, whose assign button hands a
 * DispatchAssign message to MapsActivity.handler and finishes the activity. carList, markers,
 * searchStartTime and currentDialog are shared by these steps, and searchNearbyCars clears the
 * first two before each search.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.DriverAdapter;
import app.util.AesCipher;
import app.util.ClickFeedbackTask;
import app.util.MessageCodes;
import app.util.TagClickListener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DesignationCarMapActivity extends BaseActivity implements OnMapReadyCallback {
	
	/**
	 * Null until onMapReady assigns it; every map call in this class goes through this field.
	 */
	private GoogleMap map = null;
	
	LinearLayout headerLayout 	= null;
	Button searchButton 		= null;
	TextView statusText = null;
	ListView carListView = null;
	
	/**
	 * Extras of the launching intent; onMapReady copies the order fields from them, and the assign
	 * button reads its optional Send string.
	 */
	Bundle intentExtras = null;
	
	/**
	 * Pickup address parts, coordinates and order filters, filled from intent extras in onMapReady
	 * and copied verbatim into the GetNearByCar and DispatchAssign messages; lat and lon stay
	 * strings and are parsed with Double.parseDouble, so they must hold decimal numbers before a
	 * search runs.
	 */
	String county 	= "";
	String town 	= "";
	String street 	= "";
	String section 	= "";
	String lane 		= "";
	String alley 		= "";
	String roadNo 	= "";
	String address = "";
	String destAddr = "";
	String addrMemo = "";
	String lat = "";
	String lon = "";
	String fleet = "";
	String subFleet = "";
	String service = "";
	String carType = "";
	String notice = "";
	String remark = "";
	String paymentMethod = "";
	String mtpCarGrade = "";
	String meterFactor = "";
	
	/**
	 * Set to fixed coordinates in onMapReady and replaced by the intent's Lat and Lon when extras
	 * exist; searchNearbyCars builds its own local LatLng instead of reading this field.
	 */
	LatLng defaultLocation = null;
	/**
	 * Set when a car list is shown, to that moment plus searchTimeoutSeconds, so it holds the
	 * assignment deadline rather than the start; the assign button subtracts the timeout back out.
	 * While it is null, the assign button treats the window as expired.
	 */
	Calendar searchStartTime = null;
	
	/**
	 * Length of the assignment window in seconds after results appear, used for the displayed
	 * deadline and for the check on the assign button.
	 */
	int searchTimeoutSeconds = 180;
	
	/**
	 * Optional absolute deadline in yyyy/MM/dd HH:mm:ss form; while it is empty,
	 * isCallTimeExceeded never blocks, and the status text shows the computed window instead.
	 */
	String callTimeLimit = "";
	
	/**
	 * Only deduplicated cars with coordinates get a marker here, in placement order; the list-row
	 * click scans this list for the marker to open.
	 */
	List markers = new ArrayList();			//搜尋到車輛的標記集合 - Marker
	
	/**
	 * Every parsed car record, duplicates included, accumulates across parseResponse calls until
	 * searchNearbyCars clears it; the list adapter is built on this same list, so a row position
	 * indexes it directly.
	 */
	List carList = new ArrayList();			//搜尋到車輛資料集合 - Bundle
	
	/**
	 * The car detail dialog now showing, kept so that a new dialog and the close, call and assign
	 * buttons can dismiss it; null when none is open.
	 */
	AlertDialog currentDialog = null;
	
	/**
	 * Returning false lets the map run its default marker behaviour, which shows the info window
	 * supplied by CarInfoWindowAdapter.
	 */
	GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			return false;
		}
	};
	
	GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			// The marker title is the car key chosen in parseResponse: VehicleID when showFleet is
			// 0, Fleet-CallNo otherwise. Building the same key for each record finds the car, and
			// the first match opens its dialog and ends the scan. Records lacking the key are
			// skipped.
			String title = marker.getTitle();
			for (Iterator it = carList.iterator(); it.hasNext();) {
				Bundle bundle = (Bundle) it.next();
				if (NetworkService.showFleet == 0) {
					if (bundle.containsKey("VehicleID")) {
						if (title.equals(bundle.getString("VehicleID"))) {
							showCarDialog(bundle);
							break;
						}
					}
				} else {
					if (bundle.containsKey("Fleet") && bundle.containsKey("CallNo")) {
						String carTitle = bundle.getString("Fleet") + "-" + bundle.getString("CallNo");
						if (title.equals(carTitle)) {
							showCarDialog(bundle);
							break;
						}
					}
				}
			}
		}
	};
	
	OnClickListener carPhotoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new ClickFeedbackTask(v).start();
			// The enlarged photo is fitted to the screen width minus a 20dp margin, keeping its
			// aspect ratio. On a 1080px screen at density 3 the margin is 60px, so a 400x300 photo
			// is drawn 1020 wide and 2.55 times 300, that is 765, high.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int dimension = 20;		//dp
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimension,dm);
			int width = dm.widthPixels - size * 1;
			if (v instanceof ImageView) {
				Object obj = ((ImageView) v).getTag();
				// The tag holds the raw image bytes set by showCarDialog; views carrying any other
				// tag are ignored.
				if (obj instanceof byte[]) {
					byte[] imageBytes = (byte[]) obj;
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					Drawable drawable = loadDrawable(imageBytes,-1,-1);
					double ratio = (double) width / bitmap.getWidth();
					int newWidth = width;
					int newHeight = (int) (ratio * bitmap.getHeight());
					drawable = scaleDrawable(drawable,newWidth,newHeight);
					// The photo is shown alone in a plain dialog with 8dp padding and a single
					// close button; nothing opens if scaling gave no drawable.
					if (drawable != null) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						ImageView imageView = new ImageView(context);
						dimension = 8;		//dp
						size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimension,dm);
						imageView.setPadding(size, size, size, size);
						imageView.setImageDrawable(drawable);
						dialog.setView(imageView);
						dialog.setNegativeButton("關閉", null);
						dialog.show();
					}
				}
			}
		}
	};
	
	@SuppressLint("InflateParams")
	private void showCarDialog(final Bundle bundle) {
		// Only one detail dialog stays open: any earlier one is dismissed before the new view is
		// built.
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.call_car_dialog,null);
		LinearLayout imageLayout 	= (LinearLayout) view.findViewById(R.id.dcar_dialog_imagelayout);
		TextView driverText 		= (TextView) view.findViewById(R.id.dcar_dialog_int);
		TextView phoneText 			= (TextView) view.findViewById(R.id.dcar_dialog_tel);
		TextView carModelText 	= (TextView) view.findViewById(R.id.dcar_dialog_type);
		TextView plateText 		= (TextView) view.findViewById(R.id.dcar_dialog_id);
		TextView distanceText 	= (TextView) view.findViewById(R.id.dcar_dialog_distance);
		TextView commentText 	= (TextView) view.findViewById(R.id.dcar_dialog_comment);
		RatingBar ratingBar 		= (RatingBar) view.findViewById(R.id.dcar_dialog_rb1);
		Button introButton 			= (Button) view.findViewById(R.id.dcar_dialog_btn_int);
		Button callButton 				= (Button) view.findViewById(R.id.dcar_dialog_btn_tel);
		Button assignCarButton1 = (Button) view.findViewById(R.id.dcar_dialog_btn_apply1);
		Button closeButton 			= (Button) view.findViewById(R.id.dcar_dialog_btn_close);
		
		//照片容器本身不接收點擊
		imageLayout.setClickable(false);
		
		// One LayoutParams instance with 5px margins is shared by every photo view in the row.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(layoutParms,layoutParms);
		parms.leftMargin = 5;
		parms.topMargin = 5;
		parms.rightMargin = 5;
		parms.bottomMargin = 5;
		// Thumbnails are scaled to a 60dp height with the width kept in proportion. At density 2
		// the height is 120px, so a 300x200 photo gets ratio 0.6 and is drawn 180x120.
		int dimension = 60;		//設定最大高度(dp)
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimension,dm);
		double ratio = 1;	//設定與原檔案比例
		//1.添加司機照片
		if (bundle.containsKey("Driver1PicURL")) {
			try {
				byte[] imageBytes = bundle.getByteArray("Driver1PicURL");
				if (imageBytes != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					Drawable drawable = loadDrawable(imageBytes,-1,-1);
					ratio = (double) maxHeight / bitmap.getHeight();
					int newWidth = (int) (ratio * bitmap.getWidth());
					int newHeight = maxHeight;
					drawable = scaleDrawable(drawable,newWidth,newHeight);
					if (drawable != null) {
						ImageView imageView = new ImageView(context);
						imageView.setTag(imageBytes);
						imageView.setLayoutParams(parms);
						imageView.setImageDrawable(drawable);
						imageLayout.addView(imageView);
						imageView.setOnClickListener(carPhotoClickListener);
					}
				}
			} catch (Exception ex) {}
		}
		//2.添加車輛照片
		if (bundle.containsKey("CarPicURL")) {
			try {
				byte[] imageBytes = bundle.getByteArray("CarPicURL");
				if (imageBytes != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					Drawable drawable = loadDrawable(imageBytes,-1,-1);
					ratio = (double) maxHeight / bitmap.getHeight();
					int newWidth = (int) (ratio * bitmap.getWidth());
					int newHeight = maxHeight;
					drawable = scaleDrawable(drawable,newWidth,newHeight);
					if (drawable != null) {
						ImageView imageView = new ImageView(context);
						imageView.setTag(imageBytes);
						imageView.setLayoutParams(parms);
						imageView.setImageDrawable(drawable);
						imageLayout.addView(imageView);
						imageView.setOnClickListener(carPhotoClickListener);
					}
				}
			} catch (Exception ex) {}
		}
		//3.添加行照(正面)
		if (bundle.containsKey("License1PicURL")) {
			try {
				byte[] imageBytes = bundle.getByteArray("License1PicURL");
				if (imageBytes != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
					Drawable drawable = loadDrawable(imageBytes,-1,-1);
					ratio = (double) maxHeight / bitmap.getHeight();
					int newWidth = (int) (ratio * bitmap.getWidth());
					int newHeight = maxHeight;
					drawable = scaleDrawable(drawable,newWidth,newHeight);
					if (drawable != null) {
						ImageView imageView = new ImageView(context);
						imageView.setTag(imageBytes);
						imageView.setLayoutParams(parms);
						imageView.setImageDrawable(drawable);
						imageLayout.addView(imageView);
						imageView.setOnClickListener(carPhotoClickListener);
					}
				}
			} catch (Exception ex) {}
		}
		//4.添加司機簡介
		String fleet = "";
		String callNo = "";
		// Fleet and CallNo are read here only for the dialog title set at the end.
		if (bundle.containsKey("Fleet")) fleet = bundle.getString("Fleet");
		if (bundle.containsKey("CallNo")) callNo = bundle.getString("CallNo");
		// driverTM and phone stay empty when the record lacks them, and that later decides whether
		// the intro and call buttons are shown.
		String driverTM = "";
		if (bundle.containsKey("DriverIntroduce")) {
			driverTM = bundle.getString("DriverIntroduce");
			driverText.setText(driverTM);
		} else {
			driverText.setVisibility(View.GONE);
		}
		
		//5.添加車廠牌型
		if (bundle.containsKey("CarModel")) {
			String carModel = bundle.getString("CarModel");
			if (bundle.containsKey("ManufactureYear")) {
				String carYear = bundle.getString("ManufactureYear");
				carModel = carYear + carModel;				
			}
			if (bundle.containsKey("Door") && !carModel.equals("")) {
				carModel += " " + bundle.getString("Door") + "門";
			}
			carModelText.setText("車型 : " + carModel);
		} else {
			carModelText.setVisibility(View.GONE);
		}
		
		//6.添加車牌號碼
		if (bundle.containsKey("VehicleID")) {
			plateText.setText("車牌 : " + bundle.getString("VehicleID"));
		} else {
			plateText.setVisibility(View.GONE);
		}
		
		//7.添加手機號碼
		String phone = "";
		if (bundle.containsKey("DriverMobileTEL11")) {
			phone = bundle.getString("DriverMobileTEL11");
			phoneText.setText("電話 : " + phone);
		} else {
			phoneText.setVisibility(View.GONE);
		}
		
		//8.添加車輛距離
		if (bundle.containsKey("Distance")) {
			// Distance and the optional expected minutes come from the server as text and are
			// inserted unchanged.
			String distance = "約 " + bundle.getString("Distance") + " 公尺";
			if (bundle.containsKey("ExpectMins")) {
				String expectMins = bundle.getString("ExpectMins");
				distance += "," + expectMins + " 分鐘";
			}
			distanceText.setText(distance);
		} else {
			distanceText.setVisibility(View.GONE);
		}
		
		//9.添加評分
		if (bundle.containsKey("Score")) {
			// The score is shown as text and also parsed for the rating bar; a non-numeric score
			// hides only the bar.
			String score = bundle.getString("Score");
			commentText.setText("評分 : " + score);
			if (ratingBar != null) {
				try {
					ratingBar.setRating((float) Double.parseDouble(score));
				} catch (Exception ex) {
					ratingBar.setVisibility(View.GONE);
				}
			}
		} else {
			commentText.setVisibility(View.GONE);
			if (ratingBar != null) {
				ratingBar.setVisibility(View.GONE);
			}
		}
		
		//若司機簡介和電話皆無,隱藏司機簡介和電話按鈕
		if (driverTM.equals("") && phone.equals("")) {
			introButton.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
		} else {
			if (!driverTM.equals("")) {
				final String introMessage = driverTM;
				introButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ClickFeedbackTask(v).start();
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setTitle("駕駛簡介");
						dialog.setMessage(introMessage);
						dialog.setNegativeButton("關閉", null);
						dialog.show();
					}
				});
			} else {
				introButton.setVisibility(View.INVISIBLE);
			}
			if (!phone.equals("")) {
				final String callNumber = phone;
				callButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ClickFeedbackTask(v).start();
						if (currentDialog != null) {
							currentDialog.dismiss();	//先关闭对話框
							currentDialog = null;
						}
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Uri uri = Uri.parse("tel:" + callNumber);
						Intent intent = new Intent(Intent.ACTION_DIAL,uri);
						startActivity(intent);
					}
				});
			} else {
				callButton.setVisibility(View.INVISIBLE);
			}
		}
		assignCarButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClickFeedbackTask(v).start();
				// A passed absolute call deadline stops the click here; isCallTimeExceeded has
				// already shown the message whose button finishes the activity.
				if (isCallTimeExceeded()) return;	//跳出提示訊息
				// This ends up holding seconds elapsed since the results appeared, not seconds
				// remaining. Without a completed search it stays at the timeout, so the expired
				// branch runs. Trace with 180s: results at t set searchStartTime to t+180s. A
				// click at t+120s gives startMillis t and 120 elapsed, so assignment proceeds; a
				// click at t+210s gives 210 and the re-search dialog.
				float remainSeconds = searchTimeoutSeconds;
				if (searchStartTime != null) {
					Calendar nowTime = Calendar.getInstance();
					long nowMillis = nowTime.getTimeInMillis();
					//searchStartTime已加上逾時秒數,扣回後才是搜車時間
					long startMillis = searchStartTime.getTimeInMillis() - searchTimeoutSeconds * 1000L;
					// The long division truncates to whole seconds before the value is stored as a
					// float.
					remainSeconds = Math.abs(nowMillis - startMillis) / 1000;
				}
				
				if (remainSeconds >= searchTimeoutSeconds) {
					AlertDialog.Builder timeoutDialog = new AlertDialog.Builder(context);
					timeoutDialog.setTitle("通知");
					timeoutDialog.setMessage("叫車時間逾時,請重新搜尋附近車輛");
					// Re-searching clears the map and the lists; the window restarts only when new
					// results are shown.
					timeoutDialog.setPositiveButton("重新搜車",new DialogInterface.OnClickListener() {
						//执行搜車
						@Override
						public void onClick(DialogInterface dialog, int which) {
							searchNearbyCars();
						}
					});
					timeoutDialog.setNegativeButton("關閉",null);
					timeoutDialog.show();					
				} else {
					// Assignment needs the car's IMEI; for a record without one, the activity
					// stays open and only the dialog below is closed.
					if (bundle.containsKey("IMEI")) {
						String fleetTM = "";
						if (bundle.containsKey("Fleet")) fleetTM = bundle.getString("Fleet");
						String IMEI = bundle.getString("IMEI");
						
						//產生流水號
						SimpleDateFormat sdf = new SimpleDateFormat ("yyMMddHHmmssSS");
						// An order id is NetworkService.orderIdPrefix followed by a timestamp
						// running from two-digit year through seconds, plus milliseconds. SS pads
						// the milliseconds to at least two digits, so the suffix is 14 characters
						// below 100ms and 15 otherwise.
						Date date = new Date();
						String string = sdf.format(date);
						String ClientOrderID = NetworkService.orderIdPrefix + string;
						
						// Message framing: a leading %, key=value pairs joined by ^, and a closing
						// $, the same framing used for GetNearByCar.
						String sendString = "";
						sendString = "%Act=DispatchAssign";
						sendString += "^ClientOrderID=" + ClientOrderID;
						sendString += "^IMEI=" + IMEI;
						sendString += "^PnrID=" + NetworkService.passengerId;
						sendString += "^PnrPhone=" + NetworkService.phoneNumber;
						sendString += "^County=" + county;
						sendString += "^Town=" + town;
						sendString += "^Street=" + street;
						sendString += "^PSection=" + section;
						sendString += "^Lane=" + lane;
						sendString += "^Alley=" + alley;
						sendString += "^RoadNo=" + roadNo;
						sendString += "^DestAddr=" + destAddr;
						sendString += "^Lon=" + lon;
						sendString += "^Lat=" + lat;
						sendString += "^InLineNo=0";
						sendString += "^IsReserve=No";
						sendString += "^AddrMemo=" + addrMemo;
						sendString += "^NeedCars=" + "1";
						sendString += "^Fleet=" + fleetTM;
						sendString += "^TaxiService=" + service;
						sendString += "^MeterFactor=" + meterFactor;
						//MTP新增參數
						if (!mtpCarGrade.equals("")) {
							// A non-empty MTPCarGrade is sent as SubFleet together with an MTP
							// flag; otherwise neither key is sent.
							sendString += "^SubFleet=" + mtpCarGrade;
							sendString += "^MTP=1";
						}
						sendString += "$";
						
						//若帶有原送出字串,改寫其ClientOrderID與Act並加上IMEI
						String toTCPString = sendString;
						// When the launching screen passed its own prepared message under Send,
						// that message replaces the one just built. Its ClientOrderID gets a fresh
						// timestamp id, its Act becomes DispatchAssign, and the closing $ is
						// stripped so IMEI can be appended as one more pair before $ is restored.
						// The copy parsed by parseBundle is used only to look up the old values
						// that the replacements target.
						if (intentExtras.containsKey("Send")) {
							String sendValue = intentExtras.getString("Send");
							Bundle temp = parseBundle(sendValue);
							if (temp.containsKey("ClientOrderID")) {
								String oldClientOrderID = temp.getString("ClientOrderID");
								if (!oldClientOrderID.equals("")) {
									sdf = new SimpleDateFormat("yyMMddHHmmssSS");
									date = new Date();
									string = sdf.format(date);
									ClientOrderID = NetworkService.orderIdPrefix + string;
									String newClientOrderID = ClientOrderID;
									String oldString = "ClientOrderID=" + oldClientOrderID;
									String newString = "ClientOrderID=" + newClientOrderID;
									sendValue = sendValue.replaceAll(oldString, newString);
								}
							}
							if (temp.containsKey("Act")) {
								String oldAct = temp.getString("Act");
								if (!oldAct.equals("")) {
									String newAct = "DispatchAssign";
									String oldString = "Act=" + oldAct;
									String newString = "Act=" + newAct;
									sendValue = sendValue.replaceAll(oldString, newString);
								}
							}
							if (sendValue.endsWith("$")) {
								sendValue = sendValue.substring(0, sendValue.length() - 1);
							}
							sendValue += "^IMEI=" + IMEI;
							sendValue += "$";
							toTCPString = sendValue;
						}
						// The finished message goes to the map screen's static handler under
						// SEND_DISPATCH; if that handler is null, nothing is sent, and the
						// activity still finishes.
						if (MapsActivity.handler != null) {
							try {
								Message msg = new Message();
								msg.obj = toTCPString;
								msg.what = MessageCodes.SEND_DISPATCH;
								MapsActivity.handler.sendMessage(msg);
							} catch (Exception ex) {}
						}
						finish();			
					}
				}
				// Runs after both the timeout branch and the assignment branch, but not after the
				// early return for a passed call deadline.
				if (currentDialog != null) {
					currentDialog.dismiss();	//先关闭对話框
					currentDialog = null;
				}
			}
		});
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClickFeedbackTask(v).start();
				if (currentDialog != null) {
					currentDialog.dismiss();	//先关闭对話框
					currentDialog = null;
				}
			}
		});
		// The title follows the marker key scheme: CallNo alone when showFleet is 0, Fleet-CallNo
		// otherwise, falling back to 資訊 when a needed part is empty.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(view);
		if (NetworkService.showFleet == 0) {
			if (!callNo.equals("")) {
				dialog.setTitle(callNo);
			} else {
				dialog.setTitle("資訊");
			}
		} else {
			if (fleet.equals("") || callNo.equals("")) {
				dialog.setTitle("資訊");
			} else {
				dialog.setTitle(fleet + "-" + callNo);
			}
		}
		// show() returns the dialog, which is kept so the buttons above and the next showCarDialog
		// call can dismiss it.
		currentDialog = dialog.show();
	}
	
	/**
	 * Returns true once the current time is past callTimeLimit, after showing a message whose
	 * button finishes the activity. Both values are zero-padded yyyy/MM/dd HH:mm:ss strings
	 * ordered from year down to second, so plain string comparison orders them like the times they
	 * denote, provided callTimeLimit uses exactly that layout. An empty limit, or any exception,
	 * counts as not exceeded.
	 */
	private boolean isCallTimeExceeded() {
		if (!callTimeLimit.equals("")) {
			try {
				String dateFormat = "yyyy/MM/dd HH:mm:ss";
				String currentTime = new SimpleDateFormat(dateFormat).format(new Date());
				int result = currentTime.compareTo(callTimeLimit);
				if (result > 0) {
					showMessage(R.drawable.ic_alert,"","叫車時間已超過\n" + callTimeLimit + "\n請重新操作。",new TagClickListener() {
						@Override
						public void onClick(View v) {
							super.onClick(v);
							finish();
						}
					});
					return true;
				}
			} catch (Exception ex) {}
		}
		return false;
	}
	
	private void searchNearbyCars() {
		// Markers, the list adapter, status text, carList and markers are all reset, because
		// parseResponse only appends, and old results would otherwise mix with new ones.
		map.clear();
		statusText.setText("");
		carListView.setAdapter(null);
		carListView.invalidate();
		carList.clear();
		markers.clear();
		//將起始位置做個標記,並將鏡頭設定至起始位置
		double latD = Double.parseDouble(lat);
		double lonD = Double.parseDouble(lon);
		LatLng defaultLocation = new LatLng(latD, lonD);
		// The pickup point gets a non-draggable marker; lat and lon must parse as doubles, or the
		// method throws before any request is sent.
		MarkerOptions defaultMark = new MarkerOptions().position(defaultLocation);
		defaultMark.draggable(false);
		map.addMarker(defaultMark);
		CameraUpdate update = CameraUpdateFactory.newLatLng(defaultLocation);
		map.moveCamera(update);
		// The camera first jumps to the pickup point and then animates to the zoom last saved by
		// the camera-move listener, or 15 if none was saved.
		SharedPreferences sharedPreferences = getSharedPreferences("GoogleMap",Context.MODE_PRIVATE);
		float zoom = sharedPreferences.getFloat("zoom",15);
		CameraPosition.Builder builder = new CameraPosition.Builder();
		builder.target(defaultLocation);
		builder.zoom(zoom);
		map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
		// The map is reset before this check, so even a blocked search leaves the map showing only
		// the pickup point.
		if (isCallTimeExceeded()) return;	//跳出提示訊息
		// Address parts, coordinates, fleet, sub-fleet and payment method are always sent, even
		// when empty; TaxiService and ReqCarType are sent only when set.
		String sendString = "%Act=GetNearByCar";
    sendString += "^County=" + county;
    sendString += "^Town=" + town;
    sendString += "^Street=" + street;
    sendString += "^PSection=" + section;
    sendString += "^Lane=" + lane;
    sendString += "^Alley=" + alley;
    sendString += "^RoadNo=" + roadNo;
    sendString += "^Lon=" + lon;
    sendString += "^Lat=" + lat;
    sendString += "^Fleet=" + fleet;
    sendString += "^SubFleet=" + subFleet;
    sendString += "^PaymentMethod=" + paymentMethod;
		if (!service.equals("")) {
			sendString += "^TaxiService=" + service;
		}
		if (!carType.equals("")) {
			sendString += "^ReqCarType=" + carType;
		}
		sendString += "$";
		// The request goes to RequestTask together with a progress title and message; replies with
		// Act GetNearByCar are turned into cars by parseResponse below.
		RequestTask task = new RequestTask(context,sendString,getString(R.string.app_name),"與中心連線查詢資料中，請稍後...");
		task.start();
	}
	
	/**
	 * Parses a reply made of records separated by recordSeparator. The returned Bundle holds
	 * isBreak, which is true only when a GetNearByCar reply matched a non-empty wantAct; wantID
	 * and internetIsConnected are not read here. Any exception ends parsing and returns isBreak
	 * false, but cars already appended to carList stay there.
	 */
	@Override
	public Bundle parseResponse(String response,String wantAct,String wantID,boolean internetIsConnected) {
		Bundle bundle = new Bundle();
		try {
			boolean isBreak = false;
			String act = "";
			String rows = "";
			String[] parts = response.split(recordSeparator);
			for (int ii = 0,cnt = parts.length; ii < cnt; ii ++) {
				// The wantAct check comes at the top of the loop, so the record that set the
				// wanted Act is parsed fully, and only the records after it are skipped.
				String part = parts[ii];
				//當取得某項指定命令資訊後,不再取其他命令資訊(挑同一次封包)
				if (!wantAct.equals("") && act.equals(wantAct)) break;
				// Each record has startMarker removed and is decrypted with AesCipher before it is
				// logged and split.
				String partOfContent = part.replaceAll(startMarker,"");
		    	String _b = null;
		    	partOfContent = AesCipher.decrypt(partOfContent,_b);
				NetworkService.log("Read",partOfContent);
				if (partOfContent.indexOf("^") == -1) continue;	//沒有含^字元則不做处理
				String delimiter = "\\^";	//^字元於正規表示法中要加跳脫符號
				String[] items = partOfContent.split(delimiter);
				for (int jj = 0,cnt_2 = items.length; jj < cnt_2; jj ++) {
					String item = items[jj];
					// Keys end at the first =, so values may themselves contain = characters.
					int index = item.indexOf("=");
					if (index == -1) continue;
					String key = item.substring(0,index);
					String value = item.substring(index + 1);
					if (key.equals("Act")) {
						act = value;
						continue;
					}
					if (key.equals("Rows")) {
						rows = value;
						continue;
					}
					// Rows has to come before CarList in the record: while rows is still empty,
					// parseInt throws and the outer catch ends parsing. With Rows 0 the CarList
					// value is stored nowhere.
					if (key.equals("CarList") && Integer.parseInt(rows) > 0) {
						// Decoded images are cached by their encoded text within this CarList, so
						// cars sharing a picture string decode it once and share one byte array.
						HashMap dataHashMap = new HashMap();
						String delimiter_2 = "\\*";	//*字元於正規表示法中要加跳脫符號
						// CarList holds cars separated by *, each car holds fields separated by |,
						// and each field is a key and a value split by a backtick. Fields lacking
						// either part are dropped, and any text after a second backtick is
						// ignored.
						String[] datas = value.split(delimiter_2);
						for (int kk = 0,cnt_3 = datas.length; kk < cnt_3; kk ++) {
							String data = datas[kk];
							Bundle dataBundle = new Bundle();
							String delimiter_3 = "\\|";	//|字元於正規表示法中要加跳脫符號
							String[] fields = data.split(delimiter_3);
							for (int ll = 0,cnt_4 = fields.length; ll < cnt_4; ll ++) {
								String field = fields[ll];
								String colon = "\\`";
								String[] contents = field.split(colon);
								if (contents.length < 2) continue;
								key = contents[0];
								value = contents[1];
								//圖片欄位轉為byte[],相同內容只轉換一次
								if (key.equals("Driver1PicURL") || key.equals("Driver2PicURL")
										|| key.equals("CarPicURL") || key.equals("License1PicURL") 
										|| key.equals("License2PicURL")) {
									// An image that fails to decode, or decodes to null, is simply
									// left out of the car's Bundle.
									try {
										byte[] imageBytes = null;
										if (dataHashMap.containsKey(value)) {
											imageBytes = (byte[]) dataHashMap.get(value);
										} else {
											imageBytes = decodeImage(value);
											if (imageBytes != null) {
												dataHashMap.put(value,imageBytes);
											}
										}
										if (imageBytes != null) {
											dataBundle.putByteArray(key,imageBytes);
										}
									} catch (Exception ex) {}
								} else {
									dataBundle.putString(key,value);
								}
							}
							// Every car is appended, even one with no usable fields; duplicates
							// are removed only from the marker map built below, not from carList.
							carList.add(dataBundle);
						}
						continue;
					}
				}
			}
			if (wantAct.equals("") || act.equals(wantAct)) {
				// Only GetNearByCar replies update the screen; replies with other Acts leave
				// isBreak false.
				if (act.equals("GetNearByCar")) {
					//將相同的車輛移除,只留第一筆
					HashMap carHashMap = new HashMap();
					// The dedup key is the same string used for marker titles and for info-window
					// lookup: VehicleID when showFleet is 0, Fleet-CallNo otherwise. The first
					// record for a key wins, and records lacking the key stay in the list but get
					// no marker.
					for (Iterator it = carList.iterator(); it.hasNext();) {
						Bundle _bundle = (Bundle) it.next();
						if (NetworkService.showFleet == 0) {
							if (_bundle.containsKey("VehicleID")) {
								String _vehicleID = _bundle.getString("VehicleID");
								if (!carHashMap.containsKey(_vehicleID)) {
									carHashMap.put(_vehicleID, _bundle);
								}
							}
						} else {
							if (_bundle.containsKey("Fleet") && _bundle.containsKey("CallNo")) {
								String vid = _bundle.getString("Fleet") + "-" + _bundle.getString("CallNo");									
								if (!carHashMap.containsKey(vid)) {
									carHashMap.put(vid, _bundle);
								}
							}
						}
					}
					//先將司機列表加到地圖上,再將地圖畫面定位到所有車輛位置
					final String rowsTM = rows;
					final HashMap _carHashMap = carHashMap;
					//加車輛到地圖上
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list shows every record in carList, while markers come from the
							// deduplicated map, so there can be more rows than markers.
							DriverAdapter adapter	= new DriverAdapter(context,carList);
							carListView.setAdapter(adapter);
							carListView.invalidate();
							// The window starts when results are shown: the deadline is now plus
							// searchTimeoutSeconds, and it is displayed unless a callTimeLimit
							// replaces the text.
							searchStartTime = Calendar.getInstance();
							searchStartTime.add(Calendar.SECOND,searchTimeoutSeconds);
							Date startTime = searchStartTime.getTime();
							String dateFormat = "yyyy/MM/dd HH:mm:ss";
							String startTimeTM = "請在 " + new SimpleDateFormat(dateFormat).format(startTime) + " 前叫車";
							if (!callTimeLimit.equals("")) {
								startTimeTM = "請在 " + callTimeLimit + " 前叫車";
							} 
							statusText.setText(startTimeTM);								
							// The end drawer holding the list is opened so the results are
							// visible.
							if (!drawerLayout.isDrawerOpen(Gravity.END)) {
								drawerLayout.openDrawer(Gravity.END);
							}
							// The info window adapter gets the same deduplicated map, keyed by
							// marker title.
							CarInfoWindowAdapter windowAdapter = new CarInfoWindowAdapter(_carHashMap);
							map.setInfoWindowAdapter(windowAdapter);								
							// The count shown is the server's Rows value, not the number of
							// markers placed.
							Toast.makeText(context,"共找到" + rowsTM + "輛車",Toast.LENGTH_SHORT).show();
							LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();	
							for (Iterator it = _carHashMap.values().iterator(); it.hasNext();) {
								Bundle _bundle = (Bundle) it.next();
								String lat = "";
								String lon = "";
								if (_bundle.containsKey("Lat") && _bundle.containsKey("Lon")) {
									lat = _bundle.getString("Lat");
									lon = _bundle.getString("Lon");
									double latD = Double.parseDouble(lat);
									double lonD = Double.parseDouble(lon);
									LatLng carLatLng = new LatLng(latD, lonD);
									boundBuilder.include(carLatLng);
									MarkerOptions marker = new MarkerOptions().position(carLatLng);
									marker.draggable(false);
									// Markers default to the call_taxi icon; a car photo replaces
									// it, scaled to a 40dp height with the width in proportion,
									// for example 120px high at density 3.
									Drawable drawable = ContextCompat.getDrawable(context,R.drawable.call_taxi);
									if (_bundle.containsKey("CarPicURL")) {
										int dimension = 40;		//設定最大高度(dp)
										DisplayMetrics dm = getResources().getDisplayMetrics();
										int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimension,dm);
										byte[] imageBytes = _bundle.getByteArray("CarPicURL");
										if (imageBytes != null) {
											Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
											drawable = loadDrawable(imageBytes,-1,-1);
											double ratio = (double) maxWidth / bitmap.getHeight();
											int newWidth = (int) (ratio * bitmap.getWidth());
											int newHeight = maxWidth;
											drawable = scaleDrawable(drawable,newWidth,newHeight);
										}
									}
									// The cast requires both the resource and scaleDrawable's
									// result to be BitmapDrawable instances.
									BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
									Bitmap bitmap = bitmapDrawable.getBitmap();
									BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
									marker.icon(icon);
									// Titles use the same key as the dedup map, so
									// CarInfoWindowAdapter and infoWindowClickListener can find
									// the record; when showFleet is 0 and VehicleID is empty, the
									// marker has no title.
									if (NetworkService.showFleet == 0) {
										String vehicleID = "";
										if (_bundle.containsKey("VehicleID")) vehicleID = _bundle.getString("VehicleID");											
										if (!vehicleID.equals("")) {
											marker.title(vehicleID);
										}											
									} else {
										if (_bundle.containsKey("Fleet") && _bundle.containsKey("CallNo")) {
											marker.title(_bundle.getString("Fleet") + "-" + _bundle.getString("CallNo"));
										}											
									}
									if (_bundle.containsKey("Score")) {
										String Score = _bundle.getString("Score");
										marker.snippet("評分:" + Score);
									}										
									Marker _marker = map.addMarker(marker);
									// The record is stored as the tag, and the list-row click
									// compares tags by reference to find this marker.
									_marker.setTag(_bundle);
									markers.add(_marker);
								}
							}
							//視角轉換
							if (_carHashMap.size() >= 3) {
								// Reached only with three or more cars; with fewer, the camera
								// stays on the pickup point. The bounds are fitted with padding of
								// 20% of the screen width, for example 216px on a 1080px screen.
								LatLngBounds bound = boundBuilder.build();			
								int width = getResources().getDisplayMetrics().widthPixels;
								int height = getResources().getDisplayMetrics().heightPixels;
								int padding = (int) (width * 0.2);	//區域bounds與螢幕邊緣建議始位間距
								CameraUpdate cameraUpdate = 
										CameraUpdateFactory.newLatLngBounds(bound,width,height,padding);
								map.animateCamera(cameraUpdate);									
							}
						}
					});
					// isBreak is set only here, so replies with other Acts, or an empty wantAct,
					// never report a match.
					isBreak = act.equals(wantAct);
				}
			}
			bundle.putBoolean("isBreak",isBreak);
			return bundle;
		} catch (Exception ex) {}
		// Reached only after an exception; the flag is reset so both return paths carry an isBreak
		// value.
		if (bundle.containsKey("isBreak")) bundle.remove("isBreak");
		bundle.putBoolean("isBreak",false);
		return bundle;
	}
	
	/**
	 * Back closes an open start drawer first, then an open end drawer, and leaves the screen only
	 * when neither is open.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
				return;
			} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.designatedcar);		
		// initActivity is called after setContentView and before any view below is looked up.
		initActivity();		
		headerLayout = (LinearLayout) findViewById(R.id.dcar_headerLayout);
		searchButton = (Button) findViewById(R.id.dcar_tran_button1);
		statusText = (TextView) findViewById(R.id.dcar_text1);
		carListView = (ListView) findViewById(R.id.dcar_tran_listView1);
		// Row positions index carList directly, because the adapter is built on that list.
		carListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle _bundle = (Bundle) carList.get(position);				
				if (drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
				}
				//將鏡頭移至該車輛位置
				if (_bundle.containsKey("Lat") && _bundle.containsKey("Lon")) {
					// A car with coordinates gets the camera centred on it at the saved zoom.
					String lat = _bundle.getString("Lat");
					String lon = _bundle.getString("Lon");
					double latD = Double.parseDouble(lat);
					double lonD = Double.parseDouble(lon);
					SharedPreferences sharedPreferences = getSharedPreferences("GoogleMap",Context.MODE_PRIVATE);
					float zoom = sharedPreferences.getFloat("zoom",15);
					LatLng defaultLocation = new LatLng(latD, lonD);
					CameraPosition.Builder builder = new CameraPosition.Builder();
					builder.target(defaultLocation);
					builder.zoom(zoom);
					map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
				}
				//顯示該車輛的InfoWindow
				boolean isBreak = false;
				// The car's marker is found first by the Bundle stored as its tag, compared by
				// reference, then by a Fleet-CallNo title; only the first hit opens its info
				// window. When showFleet is non-zero, the title fallback also reaches the kept
				// marker for a duplicate record that was dropped from the map, since both share
				// the key.
				for (Iterator it = markers.iterator(); it.hasNext();) {
					if (isBreak) break;
					Marker marker = (Marker) it.next();
					String title = marker.getTitle();
					Bundle bundle = null;
					if (marker.getTag() instanceof Bundle) {
						bundle = (Bundle) marker.getTag();					
					}
					if (bundle != null && bundle.equals(_bundle)) {
						if (!isBreak) {
							marker.showInfoWindow();
							NetworkService.log("bundle","OK");
							isBreak = true;
						}
					}
					if (_bundle.containsKey("Fleet") && _bundle.containsKey("CallNo")) {
						String carTitle = _bundle.getString("Fleet") + "-" + _bundle.getString("CallNo");
						if (!isBreak && title.equals(carTitle)) {
							marker.showInfoWindow();
							NetworkService.log("Title","OK");
							isBreak = true;
						}
					}
				}
			}
		});		
		// Alpha 160 out of 255 makes the button background partly transparent.
		searchButton.getBackground().setAlpha(160);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClickFeedbackTask(v).start();
				searchNearbyCars();
			}
		});
		// Every extra is logged as a string here; the values are copied into fields later, in
		// onMapReady, once the map exists.
		intentExtras = getIntent().getExtras();
		if (intentExtras != null) {
			Object[] keys = intentExtras.keySet().toArray();
			for (Object key : keys) {
				String tag = String.valueOf(key);
				String value = intentExtras.getString(tag);
				NetworkService.log(tag, value);
			}
		}
		// The map loads asynchronously, and the first search starts from onMapReady.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);	
		// The taxi icon toggles the end drawer that holds the car list.
		ImageView imageView = (ImageView) findViewById(R.id.dcar_imageView_1);
		imageView.setBackgroundResource(R.drawable.call_taxi);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
					return;
				}
				drawerLayout.openDrawer(Gravity.END);
			}
		});		
		// Adds 24dp of top padding to the header, for example 72px at density 3.
		int dimension = 24;		//dp
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimension,dm);
		headerLayout.setPadding(0, top, 0, 0);		
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// The fixed coordinates are the fallback kept when the intent has no extras; with extras,
		// Lat and Lon replace them and a search starts at once, so those extras must be numeric.
		defaultLocation = new LatLng(25.041568, 121.544030);
		//若未含開啟參數則使用預設起始位置
		if (intentExtras != null) {
			// AddrArray must have at least seven entries, read in order from county through road
			// number.
			if (intentExtras.containsKey("AddrArray")) {
				String[] addrIds = intentExtras.getStringArray("AddrArray");				
				county 	= addrIds[0];
				town 		= addrIds[1];
				street 	= addrIds[2];
				section = addrIds[3];
				lane 		= addrIds[4];
				alley 	= addrIds[5];
				roadNo 	= addrIds[6];
			}
			if (intentExtras.containsKey("Address")) {
				address = intentExtras.getString("Address");
			}
			if (intentExtras.containsKey("DestAddr")) {
				destAddr = intentExtras.getString("DestAddr");
			}
			if (intentExtras.containsKey("AddrMemo")) {
				addrMemo = intentExtras.getString("AddrMemo");
			}
			if (intentExtras.containsKey("Lat")) {
				lat = intentExtras.getString("Lat");
			}
			if (intentExtras.containsKey("Lon")) {
				lon = intentExtras.getString("Lon");
			}
			if (intentExtras.containsKey("Fleet")) {
				fleet = intentExtras.getString("Fleet");
			}			
			if (intentExtras.containsKey("SubFleet")) {
				subFleet = intentExtras.getString("SubFleet");
			}
			if (intentExtras.containsKey("Service")) {
				service = intentExtras.getString("Service");
			}
			if (intentExtras.containsKey("CarType")) {
				carType = intentExtras.getString("CarType");
			}
			if (intentExtras.containsKey("Notice")) {
				notice = intentExtras.getString("Notice");
			}
			if (intentExtras.containsKey("PaymentMethod")) {
				paymentMethod = intentExtras.getString("PaymentMethod");
			}
			if (intentExtras.containsKey("MTPCarGrade")) {
				mtpCarGrade = intentExtras.getString("MTPCarGrade");
			}
			if (intentExtras.containsKey("MeterFactor")) {
				meterFactor = intentExtras.getString("MeterFactor");
			}
			double latD = Double.parseDouble(lat);
			double lonD = Double.parseDouble(lon);
			defaultLocation = new LatLng(latD, lonD);
			//開啟畫面就搜車,先將起始位置做個標記,並將鏡頭設定至起始位置
			searchNearbyCars();
		}
		// Rotation and tilt gestures, the my-location button and the map toolbar are turned off;
		// scrolling, zoom gestures and zoom buttons stay on.
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setCompassEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setMapToolbarEnabled(false);
    // Every camera move saves the current zoom, which later searches and list-row clicks reuse as
    // their zoom level.
    map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				SharedPreferences sharedPreferences = getSharedPreferences("GoogleMap",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putFloat("zoom",map.getCameraPosition().zoom);
				editor.commit();
			}
    });
    map.setOnMarkerClickListener(markerClickListener);
    map.setOnInfoWindowClickListener(infoWindowClickListener);
	}
	
	/**
	 * Builds info window contents for car markers by looking up each marker's title in the
	 * deduplicated car map from parseResponse.
	 */
	class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {			
		
		/**
		 * Keyed by VehicleID or by Fleet-CallNo, the same string as each marker title.
		 */
		HashMap carsById = null;
		
		public CarInfoWindowAdapter(HashMap carsById) {
			this.carsById = carsById;
		}
		
		/**
		 * Returning null keeps the map's default window frame and asks getInfoContents for the
		 * body.
		 */
		@Override
		public View getInfoWindow(Marker marker) {	
			return null;			
		}		 
		
		/**
		 * Returns null, so the map falls back to its default contents, when the title is not in
		 * the map or any step throws.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getInfoContents(Marker marker) {
			View view = null;
			try {
				String title = marker.getTitle();
				if (carsById.containsKey(title)) {
					int dimension = 60;		//dp
					DisplayMetrics dm = getResources().getDisplayMetrics();
					int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dimension,dm);
					double ratio = 1;	//設定與原檔案比例
					LayoutInflater inflater = getLayoutInflater();
					view = inflater.inflate(R.layout.call_car_info_window,null);
					
					ImageView dcarInfoImageLayout = (ImageView) view.findViewById(R.id.dcar_info_imageLayout1);
					TextView dcarInfoTitle = (TextView) view.findViewById(R.id.dcar_info_title);
					TextView dcarInfoVehicleID = (TextView) view.findViewById(R.id.dcar_info_vid);
					RatingBar dcarInfoRatingBar = (RatingBar) view.findViewById(R.id.dcar_info_rb1);
					
					Bundle bundle = (Bundle) carsById.get(title);
					// The driver photo is scaled to a 60dp height with the width in proportion,
					// like the dialog thumbnails.
					if (bundle.containsKey("Driver1PicURL")) {
						byte[] imageBytes = bundle.getByteArray("Driver1PicURL");
						if (imageBytes != null) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
							Drawable drawable = loadDrawable(imageBytes,-1,-1);
							ratio = (double) maxHeight / bitmap.getHeight();
							int newWidth = (int) (ratio * bitmap.getWidth());
							int newHeight = maxHeight;
							drawable = scaleDrawable(drawable,newWidth,newHeight);
							dcarInfoImageLayout.setImageDrawable(drawable);
						}
					}
					dcarInfoTitle.setText("");
					dcarInfoVehicleID.setText("");
					dcarInfoTitle.setText(marker.getTitle());
					// Year and model are joined without a space and shown in the second text line.
					String carModel = "";
					if (bundle.containsKey("ManufactureYear")) carModel = "" + bundle.getString("ManufactureYear");
					if (bundle.containsKey("CarModel")) carModel += bundle.getString("CarModel");					
					dcarInfoVehicleID.setText(carModel);
					
					String rating = "";
					if (bundle.containsKey("Score")) {
						rating = bundle.getString("Score");
					}
					// A missing or non-numeric score hides the rating bar.
					if (!rating.equals("")) {
						try {
							dcarInfoRatingBar.setRating((float) Double.parseDouble(rating));
							dcarInfoRatingBar.setVisibility(View.VISIBLE);
						} catch (Exception ex) {
							dcarInfoRatingBar.setVisibility(View.GONE);
						}						
					} else {
						dcarInfoRatingBar.setVisibility(View.GONE);
					}
					//設定兩個字串的顏色,23(Android 6.0)以上需傳入Theme
					try {
						if (Build.VERSION.SDK_INT >= 23) {
							int id = R.color.color_text_black;
							ColorStateList colorStateList = getResources().getColorStateList(id,context.getTheme());
							dcarInfoTitle.setTextColor(colorStateList);
							dcarInfoVehicleID.setTextColor(colorStateList);
						} else {
							int id = R.color.color_text_black;
							ColorStateList colorStateList = getResources().getColorStateList(id);
							dcarInfoTitle.setTextColor(colorStateList);
							dcarInfoVehicleID.setTextColor(colorStateList);
						}
					} catch (Exception ex) {}
				}
			} catch (Exception ex) {}
            return view;
		}
	}	
}
