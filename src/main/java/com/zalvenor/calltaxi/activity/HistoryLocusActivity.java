/*
 * Shows the recorded route of one past taxi job on a Google map and offers actions on that job
 * record. onCreate reads the job extras into jobBundle, wires the SIP phone view and asks for the
 * map. onMapReady then places the pickup flag, binds the record to the views and sends a
 * GetHistoryLocus request. parseResponse decodes each server reply and dispatches on its Act
 * value: the route goes through loadHistoryLocus, drawLocus and drawLocusLine, while delete,
 * blacklist and score replies update the local CallHistory table and the screen. The map zoom
 * level is shared across these paths through the "GoogleMap" preferences key "zoom".
 */
package com.zalvenor.calltaxi.activity;

import db.DatabaseHelper;
import app.util.AesCipher;
import app.util.ClickFeedbackTask;
import app.util.ForbiddenCharWatcher;
import app.util.LocusPoint;
import app.util.TagClickListener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementing OnMapReadyCallback lets getMapAsync(this) in onCreate hand the GoogleMap to
 * onMapReady, where all map-dependent setup happens.
 */
public class HistoryLocusActivity extends BaseActivity implements OnMapReadyCallback{

	/**
	 * Stays null until onMapReady runs, which is why moveToLocation checks it before touching the
	 * camera.
	 */
	GoogleMap map = null; //google map
	TextView titleText      = null;
	TextView indexText      = null;
	TextView sipView        = null;
	SeekBar  progressSeekBar= null;
	Button   deleteButton   = null;
	Button   blackListButton= null;
	/**
	 * Hidden in onCreate and made visible only by drawLocusLine once the route has at least two
	 * distinct valid points.
	 */
	LinearLayout controlBar = null;
	
	// 軌跡資料
	List<LocusPoint> locusPoints = new ArrayList<LocusPoint>();

	//工單資料
	Bundle jobBundle = null;
	
	//資料表後綴
	String tableSuffix = "";
	
	//上一次定位位置(內定於台北市)
	LatLng lastPosition = new LatLng(25.041568d,121.544030d);
	/**
	 * startMarker first marks the pickup position from the extras and is replaced by the first
	 * route point when the route arrives; currentMarker is the single pointer for the seek bar
	 * position and is removed before each new one is added.
	 */
	Marker startMarker   = null;
	Marker currentMarker = null;
	
	//畫面初次聚焦
	boolean cameraCentered = false;
	
	// 是否首行顯示狀態文字
	boolean showStatusInTitle = false; 
	
	/////////////////////////////////////////////
	// lifecycle / menu
	/////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_locus);
		
		//取資料表後綴
		tableSuffix = NetworkService.phoneNumber;

		//init actionBar
		initActivity();

		//init title text view
		titleText = findViewById(R.id.locus_title);
		indexText = findViewById(R.id.index_txt);
		sipView   = findViewById(R.id.sip_phone);
		progressSeekBar = findViewById(R.id.play_progress);	
		controlBar   = findViewById(R.id.control_bar);
		// Kept hidden so a job with no route, or a one-point route, shows no playback controls.
		controlBar.setVisibility(View.GONE);
		
		deleteButton    = findViewById(R.id.delete_btn);
		blackListButton = findViewById(R.id.black_list_btn);
		
		//取傳遞訊息
		jobBundle = getIntent().getExtras();
		//有 SIP 帳號才開放
		if (!NetworkService.sipServerGw.equals("") && jobBundle != null && jobBundle.containsKey("JobID") && jobBundle.containsKey("SipStatus")) {
			// Read into a local so the click listener below can capture it; the phone view is
			// offered only when the SIP gateway is set and both JobID and SipStatus were passed.
			String jobId = jobBundle.getString("JobID");
			String sipStatus= jobBundle.getString("SipStatus");
			
			//顯示電話
			if (sipStatus.equals("1")) {
				// The call shortcut appears only when SipStatus is exactly "1"; any other value
				// leaves the view in its layout default.
				sipView.setVisibility(View.VISIBLE);
				
				sipView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSipCall(jobId, "", false);
					}
				});
			}
		}
		
		// 非同步 maps
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// Map work is deferred: nothing that needs the map may run before onMapReady is called
		// back.
		mapFragment.getMapAsync(this);
    }

	/////////////////////////////
	//map ready
	/////////////////////////////
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		
		UiSettings uiSettings = map.getUiSettings();
    	uiSettings.setCompassEnabled(true);
    	// Rotation and tilt are off, so the map stays north-up and flat while scrolling and
    	// zooming remain allowed.
    	uiSettings.setRotateGesturesEnabled(false);
    	uiSettings.setTiltGesturesEnabled(false);
    	uiSettings.setScrollGesturesEnabled(true);
    	uiSettings.setZoomGesturesEnabled(true);
    	uiSettings.setMyLocationButtonEnabled(false);
    	uiSettings.setZoomControlsEnabled(true);
    	uiSettings.setMapToolbarEnabled(false);
    	
    	//地圖移動時記錄縮放級別
		this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
    		@Override
    		public void onCameraMove() {
    			SharedPreferences googleMapShared = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = googleMapShared.edit();
				// Every camera move writes the current zoom, so the zoom read back in onMapReady
				// and moveToLocation is the user's latest one, even in a later session.
				editor.putFloat("zoom", HistoryLocusActivity.this.map.getCameraPosition().zoom);
				editor.commit();
    		}
		});
    	
    	//取得軌跡資料

    	String jobId = "";
    	if (jobBundle.containsKey("JobID")) {
    		jobId = jobBundle.getString("JobID");
    	}
    	//有上車經緯度
    	if (jobBundle.containsKey("Lat") && jobBundle.containsKey("Lon")) {
    		String pLat = jobBundle.getString("Lat");
    		String pLon = jobBundle.getString("Lon");
    		// Lat and Lon arrive as decimal strings; parsing them moves lastPosition to the pickup
    		// point so the first camera move below centers there instead of on the default.
    		lastPosition = new LatLng(Double.parseDouble(pLat),Double.parseDouble(pLon));
    		MarkerOptions options = new MarkerOptions().position(lastPosition);
    		options.draggable(false);
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_flag));
    		// This flag is temporary: drawLocusLine removes it and puts a new start flag on the
    		// first route point.
    		startMarker = this.map.addMarker(options);
    	}
    	//綁定工單資料
    	bindRecord(jobBundle);
    	
    	//有工單編號才查詢
    	if (!jobId.equals("")) {
	    	// Requests use "Key=Value" pairs joined by "^", start with "%Act=" and end with "$";
	    	// the reply with Act=GetHistoryLocus is routed by parseResponse to loadHistoryLocus.
	    	String buffer = "%Act=GetHistoryLocus^JobID=" + jobId;
	    	String EncryptBuffer = buffer + "$";
			//向主機查詢軌跡
	    	new RequestTask(context, EncryptBuffer, "請稍後", "正在查詢...").start();
    	}
    	
    	//初始化地圖縮放等級
		SharedPreferences googleMapShared = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
		// Falls back to zoom 15 when no zoom was ever stored.
		float zoom = (float)googleMapShared.getFloat("zoom", 15.0f);
		// The camera is set here without waiting for the route reply, so the map shows the pickup
		// (or default) area while the request is pending.
		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, zoom));
		//一般地圖
		this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	
	}
	
	/////////////////////////////
	//畫面綁定資料
	/////////////////////////////
	@SuppressLint("ResourceAsColor")
	private void bindRecord(Bundle jobData) {
		// Without extras nothing is bound and the views keep their layout contents.
		if (jobData == null) return;
		
		// 單筆資料
		String pFleet = "";
		String pCallNo = "";
		String pCurrStatus = "";
		String pAppointDT = "";
		String pPickupTime = "";
		String pCounty = "";
		String pTown = "";
		String pStreet = "";
		String pPSection = "";
		String pLane = "";
		String pAlley = "";
		String pRoadNo = "";
		String pAddrMemo = "";
		String pDestAddr = "";
		String pComment = "";
		String pVehicleId ="";
		String rspScore = "";
		// Every extra is turned into text with String.valueOf, and empty values are skipped so
		// each field keeps "" as its default. Address parts get their unit suffix only when
		// present, so missing parts add nothing: County "A", Street "B", PSection "2", RoadNo "5"
		// give "AB2段5號".
		for (String key : jobData.keySet()) {
			String valStr = String.valueOf(jobData.get(key));
			if (!valStr.equals("")) {
				if (key.equals("CallNo")) pCallNo = valStr;
				if (key.equals("VehicleID")) pVehicleId = valStr;
				if (key.equals("Fleet")) pFleet = valStr;
				if (key.equals("CurrStatus")) pCurrStatus = valStr;
				if (key.equals("AppointDT")) pAppointDT = valStr;
				if (key.equals("PickupTime")) pPickupTime = valStr;
				if (key.equals("County")) pCounty = valStr;
				if (key.equals("Town")) pTown = valStr;
				if (key.equals("Street")) pStreet = valStr;
				// The section, lane, alley and number suffixes are appended here so the joined
				// address below needs no separators.
				if (key.equals("PSection")) pPSection = valStr + "段";
				if (key.equals("Lane"))     pLane = valStr + "巷";
				if (key.equals("Alley"))    pAlley = valStr + "弄";
				if (key.equals("RoadNo"))   pRoadNo = valStr + "號";
				// The address memo is wrapped in parentheses and placed last in the joined
				// address.
				if (key.equals("AddrMemo")) pAddrMemo = "(" + valStr + ")";
				//comment
				if (key.equals("PassengerComment")) pComment = valStr;
				//score
				if (key.equals("Score")) rspScore = valStr;
				if (key.equals("DestAddr")) pDestAddr = valStr;
				if (key.equals("Fleet")) pFleet = valStr;
			}
		}
		//合併地址資訊
		String pAddress = pCounty + pTown + pStreet + pPSection + pLane + pAlley + pRoadNo + pAddrMemo;
		//bind ui
		TextView tv_status = findViewById(R.id.txt_status);
		TextView tv_address= findViewById(R.id.pick_address);
		TextView tv_dest   = findViewById(R.id.rsp_dest_address);
		TextView tv_car_brand = findViewById(R.id.txt_car_brand);
		TextView tv_score  = findViewById(R.id.txt_score);
		RatingBar rb_score = findViewById(R.id.rating_score);
		TextView  tv_passenger_comment = findViewById(R.id.txt_passenger_comment);
		
		//前項綁時間
		if (!pCurrStatus.equals("") && showStatusInTitle) {
			// With showStatusInTitle at its initial false, only the appointment time is shown; the
			// status text is appended only when that flag is true and a status exists.
			tv_status.setText(pAppointDT + "  " + pCurrStatus);
		}
		else {
			tv_status.setText(pAppointDT);
		}
		
		//後項綁地址
		tv_address.setText(pAddress);		
		tv_dest.setText(pDestAddr);
		//單行顯示
		tv_address.setSingleLine(true);
		tv_dest.setSingleLine(true);	
				
		//車輛資訊
		tv_car_brand.setText(pVehicleId);
				
		//字體顏色
		ColorStateList textColor;
		// From API 23 the theme-aware overload is used; older levels use the single-argument form,
		// which has no theme parameter.
		if(Build.VERSION.SDK_INT >= 23){
			textColor = getResources().getColorStateList(R.color.white, context.getTheme());
		}
		else {
			textColor = getResources().getColorStateList(R.color.white);
		}
		//字體顏色白色
		tv_address.setTextColor(textColor);
		tv_dest.setTextColor(textColor);
		tv_car_brand.setTextColor(textColor);
		
		//乘客留言
		tv_passenger_comment.setMaxLines(2);
		
		//評分
		if (!rspScore.equals("")) {
			tv_score.setTextColor(textColor);
			// The text goes through Double so "4" is shown as "4.0", while the rating bar gets the
			// integer value, so "4" lights four stars.
			tv_score.setText(String.valueOf(Double.parseDouble(rspScore)));
			rb_score.setRating(Integer.parseInt(rspScore));
			rb_score.setVisibility(View.VISIBLE);
		}
		else {
			//元件隱藏
			rb_score.setVisibility(View.GONE);
			// With no score yet, the score text becomes a button that opens score entry for this
			// job; the reply comes back as Act=JobScore.
			tv_score.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//點擊效果調整
					new ClickFeedbackTask(v).start();
					
					//取傳遞訊息
					String pFleetTmp = jobBundle.containsKey("Fleet") ? jobBundle.getString("Fleet") : "" ;
	    			// Values are read from jobBundle at click time, and missing keys are sent as
	    			// empty strings.
	    			String pJobIDTmp = jobBundle.containsKey("JobID")   ? jobBundle.getString("JobID")   : "";
	    			String pCallNoTmp = jobBundle.containsKey("CallNo")  ? jobBundle.getString("CallNo")  : "";
	    			String pAppointDTTmp = jobBundle.containsKey("AppointDT") ? jobBundle.getString("AppointDT") : "";
	    			showScore(pFleetTmp, pCallNoTmp, pJobIDTmp, pAppointDTTmp, -1);
				}
			});
		}
		//有乘客留言
		if (pComment.equals("")) {
			// No comment means the comment view takes no space at all.
			tv_passenger_comment.setVisibility(View.GONE);
		}
		else {
			tv_passenger_comment.setText(pComment);
		}
		
		//無法評價訊息
		if (pCurrStatus.indexOf("取消") != -1) {
			// A status containing "取消" overrides the score branch above: the listener is removed,
			// score and rating are hidden, and the status line shows the status instead of the
			// appointment time.
			tv_score.setTextColor(ContextCompat.getColor(context, R.color.btn_delete));
			tv_score.setText("無法評價(" + pCurrStatus + ")");
			tv_score.setOnClickListener(null);
			//隱藏評分
			rb_score.setVisibility(View.GONE);
			tv_score.setVisibility(View.GONE);
			//異動時間為取消狀態
			tv_status.setText(pCurrStatus);
		}
		
		// Deletion asks for confirmation first; a successful RemoveHistoryLocus reply deletes the
		// local row in parseResponse and closes the activity.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//點擊效果調整
				new ClickFeedbackTask(v).start();
				
				//刪除記錄
				showConfirmDialog(
					R.drawable.icon_warning, 
					"確定刪除此紀錄?", 
					"", 
					"取消", 
					"刪除", 
					null,
					new TagClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				super.onClick(v);
		    				//取傳遞訊息
		    				String pJobID = jobBundle.containsKey("JobID")   ? jobBundle.getString("JobID")   : "";
		    				
		    				// Without a JobID no request is sent and the confirm dialog does
		    				// nothing more.
		    				if (!pJobID.equals("")) {
		    					String buffer = "";
		    					buffer = "%Act=RemoveHistoryLocus^JobID=" + pJobID;
		    		        	
		    		        	String EncryptBuffer = buffer + "$";
		    	    			//向主機送出刪除請求
		    					new RequestTask(context, EncryptBuffer, "請稍後", "正在刪除軌跡。").start();
		    				}
		    			}
					}
				);
			}
		});
		
		// Builds a custom dialog each time; dlgBlacklist holds the one on screen so at most one is
		// shown and both buttons can close it.
		blackListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//點擊效果調整
				new ClickFeedbackTask(v).start();
				
		    	// 動態產生對話框的view 
				View layoutView = LayoutInflater.from(context).inflate(R.layout.blacklist_edit_text, null);
				// 建立輸入新增至黑名單的理由 
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		    	dialog.setView(layoutView);
		    	
		    	Button positiveBtn = (Button)layoutView.findViewById(R.id.positive_btn);
		    	Button cancelBtn = (Button)layoutView.findViewById(R.id.cancel_btn);
		    	
		    	final EditText reason = (EditText)layoutView.findViewById(R.id.reason_edt);
		    	//輸入字元監聽，禁止不允許字元
		    	reason.addTextChangedListener(new ForbiddenCharWatcher(context, reason));		    					    					    	
		    	
		    	positiveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ClickFeedbackTask(v).start();
						//回報結果
						if (dlgBlacklist != null) {
							// The dialog is closed before the request is built, so it is gone
							// while the progress message is shown.
							dlgBlacklist.dismiss();
							dlgBlacklist = null;
						}
						// The reason is trimmed and sent as ReasonType; an empty reason is still
						// sent.
						String Reason = reason.getText().toString().trim();
						
						//取傳遞訊息
						String pFleetTmp = jobBundle.containsKey("Fleet") ? jobBundle.getString("Fleet") : "";
						String pCallNoTmp= jobBundle.containsKey("CallNo") ? jobBundle.getString("CallNo") : "";
						String pVehcleIDTmp = jobBundle.containsKey("VehicleID")  ? jobBundle.getString("VehicleID")  : "";
						
						String buffer = "";
    					// Fleet, CallNo and VehicleID come from the job extras, and any missing
    					// one is sent as an empty value.
    					buffer = "%Act=SetMyBlackList^Fleet=" + pFleetTmp;
    					buffer += ("^CallNo=" + pCallNoTmp);
    					buffer += ("^VehicleID=" + pVehcleIDTmp);
    					buffer += ("^ReasonType=" + Reason);    		        	
    		        	String EncryptBuffer = buffer + "$";
	    	   			//向主機送出新增黑名單請求
	    		        new RequestTask(context, EncryptBuffer, "請稍後", "正在新增黑名單。").start();
					}
				});
		    	
		    	//取消按鈕
		    	cancelBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						//點擊效果調整
						new ClickFeedbackTask(v).start();
						
						if (dlgBlacklist != null) {
							dlgBlacklist.dismiss();
							dlgBlacklist = null;
						}
					}
				});
				
				// Closes any dialog left from an earlier tap before showing the new one.
				if (dlgBlacklist != null) {
					dlgBlacklist.dismiss();
					dlgBlacklist = null;
				}
				dlgBlacklist = dialog.show();
			}
		});
	}

	/////////////////////////////
	//繪製軌跡線及軌跡點
	/////////////////////////////
	private void drawLocus(ArrayList listRecordPoint) {
		// Each record holds "|"-separated "key`value" parts; for example
		// "Lat`25.1|Lon`121.5|LastUpdateTime`t1" becomes one LocusPoint at 25.1, 121.5 with time
		// t1. Parts without a backtick and records missing Lat or Lon are skipped.
		for(Object recordObject: listRecordPoint){
			String callStatusObject = (String)recordObject;
			//開始拆解
			String[] positions = callStatusObject.split("\\|");
			String pLat = "";
			String pLon = "";
			String pLastUpdateTime = "";
			String pPickupTime = "";
			for (String position : positions) {
				String[] parameters = position.split("\\`");
				if (parameters.length >= 2) {
					String key = parameters[0];
					String val = parameters[1];
					//經度
					if (key.equals("Lon")) {
						pLon = val;
					}
					//緯度
					else if (key.equals("Lat")) {
						pLat = val;
					}
					//上回異動時間
					else if (key.equals("LastUpdateTime")) {
						pLastUpdateTime = val;
					}
					//上車時間
					else if (key.equals("PickupTime")) {
						pPickupTime = val;
					}
				}
			}
			// 有經緯度資訊則繪點
			if (!pLat.equals("") &&
				!pLon.equals("")) {
				double rspLat = Double.parseDouble(pLat);
				double rspLon = Double.parseDouble(pLon);
				LatLng locus = new LatLng(rspLat,rspLon);
				//軌跡
				LocusPoint locusPoint = new LocusPoint(locus, pLastUpdateTime, pPickupTime);
				// Points are collected into the field first and turned into map shapes only in
				// drawLocusLine, which filters them further.
				locusPoints.add(locusPoint);
			}
		}
		// 繪製軌跡線
		drawLocusLine();
	}
	
	/////////////////////////////
	//繪製軌跡線
	/////////////////////////////
	private void drawLocusLine() {

		// Re-registers the same zoom-saving listener that onMapReady set, replacing it, so zoom
		// keeps being stored while the route is browsed.
		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

			@Override
			public void onCameraMove() {
				SharedPreferences googleMapShared = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = googleMapShared.edit();
				editor.putFloat("zoom", map.getCameraPosition().zoom);
				editor.commit();
			}
		});

		// 有軌跡點
		if (locusPoints.size() > 0) {
			ArrayList<LatLng> arrayPoints = new ArrayList<LatLng>();
			final ArrayList<String> arrayTimes  = new ArrayList<String>();
			for (LocusPoint point : locusPoints) {
				LatLng  p = point.getLatLng();
				String  t = point.getTime();

				// A point with latitude or longitude exactly 0 counts as invalid and is dropped.
				int valid = (p.latitude != 0 && p.longitude !=0) ? 1 : 0;

				// 如果點重疊且超過一個點，則拋棄
				if (arrayPoints.size() > 0 && valid == 1) {
					LatLng last = arrayPoints.get(arrayPoints.size()-1);
					if (p.latitude == last.latitude && p.longitude == last.longitude) {
						continue;
					}
				}
				if (valid == 1) {
					arrayPoints.add(point.getLatLng());
					// arrayTimes is kept parallel to arrayPoints, so index i holds the time of
					// point i; the seek bar and title rely on that pairing.
					arrayTimes.add(t);
				}
			}
			// 有座標
			if (arrayPoints.size() > 0) {
				//提示軌跡線數
				NetworkService.log("listLatLng", String.valueOf(arrayPoints.size()));
				
				//起點
				if (startMarker != null) {
					// Removes the pickup flag from the extras so that only one start flag is
					// shown, now on the first route point.
					startMarker.remove();
					startMarker = null;
				}
				LatLng pos = arrayPoints.get(0);
				LatLng pickp = new LatLng(pos.latitude,pos.longitude);
				MarkerOptions options = new MarkerOptions().position(pickp);
	    		options.draggable(false);
	    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_flag));
	    		this.startMarker = map.addMarker(options);
				
				//有軌跡才移動相機
	    		if (arrayPoints.size() > 1) {
					// Only a real route (two or more points) moves the camera; moveToLocation
					// centers on the first call and places the pointer marker.
					moveToLocation(pickp);
					lastPosition = pos;
	    		}
	    		
				// The end flag goes on the last kept point; with a single point it sits on the
				// same spot as the start flag.
				LatLng rspDest = arrayPoints.get(arrayPoints.size() - 1);
				rspDest = new LatLng(rspDest.latitude, rspDest.longitude);
				//終點
				MarkerOptions endOptions = new MarkerOptions().position(rspDest);
				endOptions.draggable(false);
				endOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_flag));
				map.addMarker(endOptions);

				// The title starts with the time of the first point and is updated as the seek bar
				// moves.
				titleText.setText(arrayTimes.get(0));
				titleText.setSelected(true);
			}
			// 有兩個點以上
			if (arrayPoints.size() > 1) {
				// Playback controls and the line appear only for two or more points, since one
				// point cannot form a segment.
				controlBar.setVisibility(View.VISIBLE);
				PolylineOptions polylineOpt = new PolylineOptions();
				for(LatLng latlng: arrayPoints)
				{
					polylineOpt.add(new LatLng(latlng.latitude, latlng.longitude));
				}

				polylineOpt.color(ContextCompat.getColor(context, R.color.blue));
				map.addPolyline(polylineOpt);
				//標註軌跡線點
				int maxSize = arrayPoints.size();
				// The seek bar range is 0 to n-1 so progress indexes arrayPoints directly, while
				// the counter is 1-based: with 5 points the max is 4, the counter starts at "1/5",
				// and progress 2 shows "3/5".
				final int maxIndex = maxSize - 1;
				progressSeekBar.setMax(maxIndex);
				progressSeekBar.setVisibility(View.VISIBLE);
				indexText.setText("1/" + String.valueOf(maxSize));
				indexText.setVisibility(View.VISIBLE);
				progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Guards against a progress value beyond the kept points before indexing
						// both parallel lists.
						if (arrayPoints.size() > progress) {
							LatLng targetPosition = arrayPoints.get(progress);
							String locusTime = arrayTimes.get(progress);

							titleText.setText(locusTime);
							// Each step pans the camera to the point and moves the single pointer
							// marker there.
							moveToLocation(targetPosition);
							indexText.setText(String.valueOf(progress + 1)+"/"+String.valueOf(maxIndex + 1));
						}
					}
				});
			}
		}
	}

	/////////////////////////////
	//移動至指定座標
	/////////////////////////////
	private void moveToLocation(LatLng latlng) {
		// Before onMapReady there is no map, and the call does nothing.
		if (map != null) {
			//第一次定位則聚焦位置
			if (cameraCentered == false) {		
				// The first call jumps straight to the point without animation; cameraCentered
				// then stays true so later calls only animate.
				this.map.moveCamera(CameraUpdateFactory.newLatLng(latlng));
				cameraCentered = true;
			}
			
			if (currentMarker != null) {
				currentMarker.remove();
				currentMarker = null;
			}
			//讀取記憶地圖縮放等級
			SharedPreferences googleMapShared = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
			// The stored zoom is reapplied so stepping along the route keeps the zoom the user
			// last chose.
			float zoom = (float)googleMapShared.getFloat("zoom", 15.0f);
			//移動相機到
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(latlng);
			builder.zoom(zoom);
			CameraPosition cameraPosition = builder.build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			
			MarkerOptions options = new MarkerOptions().position(latlng);
    		options.draggable(false);
    		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointer));
    		// The pointer icon marks the current playback position; the previous one was removed
    		// above.
    		currentMarker = map.addMarker(options);
		}
	}

	/////////////////////////////
	//黑名單對話框
	/////////////////////////////
	AlertDialog dlgBlacklist = null;
	/////////////////////////////
	//通訊協定回應處理
	/////////////////////////////
	@Override
	public Bundle parseResponse(String response, String responseReq, String Fleet, boolean isDebug) {
		
		//請求資訊
		Bundle bundle = parseBundle(Fleet);
		// 將要回傳的Bundle物件
		Bundle returnBundle = new Bundle();
		
		//初始化
		// 狀態代碼
		String recvAct = "";
		// 狀態說明
		String recvResult = "";
		// Reason text from the server; success branches replace an empty value with a default
		// message before showing it.
		String recvReason = "";
		// 呼叫單位資料(Bundle Key, recordFleet)
		String recordFleet = "";
		String recordCallNo = "";
		String recordVehicleId = "";		
		String recordJobId = "";
		String recordIsReserve = "";
		//工單資料
		String recordRows = "";
		List arrayListJob = new ArrayList();
		//黑名單
		String recordBlackList = "";
		//接駁及車輛資訊
		String recordShuttle = "";
		String recordShuttleService = "";
		String recordShuttleSpecialNotice = "";
		String recordMTPInfoList = "";
		String recordCarColor = "";
		String recordCarModel = "";
		String recordCarBrand = "";
		String recordDriver1PicURL = "";
		String recordCarPicURL = "";
		String recordLicense1PicURL = "";
		//歷史軌跡
		String recordList = "";
		// The response is split into records by recordSeparator; each record has startMarker
		// removed, is decrypted, and is split on "^" into Key=Value blocks. Later values overwrite
		// earlier ones, so the last occurrence of a key wins.
		try {
			//切割陣列
			String[] respList = response.split(recordSeparator);
			//逐行處理
			for (String responseStr : respList) {
				// The check runs at the top of the next record, so the record carrying the
				// requested Act is parsed fully before the loop stops.
				if (!responseReq.equals("") && recvAct.equals(responseReq)) {
					break;
				}
				//填入接收字串(回應)+解密
				responseStr = AesCipher.decrypt(responseStr.replaceAll(BaseActivity.startMarker, ""), null);
				//顯示回傳訊息
				NetworkService.log("Read", responseStr);
				String[] signalArray = responseStr.split("\\^");
				for (String signalBlock : signalArray) {
					// 切割Var=Value
					int splitPos = 0;
					// Only the first "=" separates key from value, so "Reason=a=b" gives key
					// Reason and value "a=b"; blocks without "=" are skipped.
					splitPos = signalBlock.indexOf("=");
					// 無等號則略過
					if (splitPos == -1)
						continue;
					// 要傳回的數值
					String[] KeyVal = new String[2];
					KeyVal[0] = signalBlock.substring(0, splitPos);
					KeyVal[1] = signalBlock.substring(splitPos + 1);
					String valueStr = KeyVal[1];
					if (KeyVal[0].equals("Act"))
						recvAct = valueStr;
					if (KeyVal[0].equals("Result"))
						recvResult = valueStr;
					// 傳回的代號說明
					if (KeyVal[0].equals("Reason"))
						recvReason = valueStr;
					if (KeyVal[0].equals("Fleet"))
						recordFleet = valueStr;
					if (KeyVal[0].equals("CallNo"))
						recordCallNo = valueStr;
					if (KeyVal[0].equals("VehicleID"))
						recordVehicleId = valueStr;
					if (KeyVal[0].equals("JobID"))
						recordJobId = valueStr;
					if (KeyVal[0].equals("IsReserve"))
						recordIsReserve = valueStr;
					
					// Rows has to come before JobList, because the job list is parsed only when
					// the Rows value read so far is at least 1.
					if (KeyVal[0].equals("Rows"))
						recordRows = valueStr;
					
					//歷史軌跡
					if (KeyVal[0].equals("RecordList"))
						recordList = valueStr;
					
					//工單列表
					if (KeyVal[0].equals("JobList")) {
						
						//切割陣列 ( 紀錄 )
						if (Integer.parseInt(recordRows) >= 1) {
							// Jobs are separated by "*" and their fields by "|" as "key`value";
							// each job becomes its own Bundle in arrayListJob, and this local
							// bundle hides the jobBundle field inside the loop.
							String[] callStatusArray = valueStr.split("\\*");
							//逐筆處理
							for(String callStatusObject: callStatusArray){
								Bundle jobBundle = new Bundle();
								//開始拆解
								String[] jobStatus = callStatusObject.split("\\|");
								for (String jobStatusEach : jobStatus) {
									String[] jobStatusArray = jobStatusEach.split("\\`");
									if (jobStatusArray.length >= 2) {
										jobBundle.putString(jobStatusArray[0], jobStatusArray[1]);
									}
								}
								arrayListJob.add(jobBundle);
							}
						}
						
					}
					
					//黑名單
					if (KeyVal[0].equals("BlackList")) {
						recordBlackList = valueStr;
					}

		        	if (KeyVal[0].equals("Shuttle")) {
		        		recordShuttle = valueStr;
		        	}
		        	if (KeyVal[0].equals("ShuttleService")) {
		        		recordShuttleService = valueStr;
		        	}
		        	if (KeyVal[0].equals("ShuttleSpecialNotice")) {
		        		recordShuttleSpecialNotice = valueStr;
		        	}
					if (KeyVal[0].equals("MTPInfoList")) {
		        		recordMTPInfoList = valueStr;
		        	}
					//車資訊、行車證、駕照
					if (KeyVal[0].equals("CarColor")) {
						recordCarColor = valueStr;
		        	}
					if (KeyVal[0].equals("CarModel")) {
			        	recordCarModel = valueStr;
			        }
					if (KeyVal[0].equals("CarBrand")) {
			        	recordCarBrand = valueStr;
			        }
					if (KeyVal[0].equals("Driver1PicURL")) {
			        	recordDriver1PicURL = valueStr;
			        }
					if (KeyVal[0].equals("CarPicURL")) {
			        	recordCarPicURL = valueStr;
			        }
					if (KeyVal[0].equals("License1PicURL")) {
			        	recordLicense1PicURL = valueStr;
			        }
				}
			}
			
			// 動作傳回_更新工單
			boolean isEmptyReq = responseReq.equals("");
			// isBreak is true when the requested Act was seen, and an empty responseReq accepts
			// any Act. The listed Acts are left unhandled here, and the returned flag tells the
			// caller whether to stop receiving.
			boolean isBreak = recvAct.equals(responseReq);
			if ((isBreak || isEmptyReq)
					&& !recvAct.equals("Dispatch")
					&& !recvAct.equals("AllCarLocation")
					&& !recvAct.equals("CarLocation")
					&& !recvAct.equals("ChangePassword")
					&& !recvAct.equals("ChangePnrData")
					&& !recvAct.equals("GetPnrData")
					&& !recvAct.equals("GetMyBlackList")
					) {
				//黑名單回報
				if (recvAct.equals("SetMyBlackList")) {
					//成功
					if (recvResult.equals("0")) {
						//預設文字
						if (recvReason.equals("")) recvReason = "黑名單新增成功。";
						// Falls back to a fixed success text when the server gave no reason.
						final String resultMessage = recvReason;
						
						// The result dialog is built inside runOnUiThread so it is created on the
						// UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showConfirmDialog(
									R.drawable.message, 
									"", 
									resultMessage, 
									"", 
									"確定", 
									null,
									new TagClickListener() {
						    			@Override
						    			public void onClick(View v) {
						    				super.onClick(v);
						    			}
									}
								);
							}
						});
					}
					//失敗
					else {
						final String resultMessage = recvReason;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showConfirmDialog(
									R.drawable.icon_error, 
									"", 
									resultMessage, 
									"", 
									"確定", 
									null,
									new TagClickListener() {
						    			@Override
						    			public void onClick(View v) {
						    				super.onClick(v);
						    			}
									}
								);
							}
						});
					}
				}
				else if (recvAct.equals("GetHistoryLocus")) {
					// The raw RecordList string is handed over and parsed on the UI thread by
					// loadHistoryLocus.
					loadHistoryLocus(recordList);
				}
				//歷史軌跡異動
				else if (recvAct.equals("RemoveHistoryLocus")) {
					// The dialog icon follows Result: "0" selects the message icon and anything
					// else keeps the warning icon.
					int dialogType = R.drawable.icon_warning;
					//成功
					if (recvResult.equals("0")) {
						//預設文字
						if (recvReason.equals("")) recvReason = "紀錄刪除成功。";
					
						dialogType = R.drawable.message;
						//取傳遞訊息
						String pJobID = bundle.containsKey("JobID") ? bundle.getString("JobID") : "";
						//刪除
						if (!pJobID.equals("")) {
							//工單號完整資料表
		        			String table = "CallHistory" + tableSuffix;
		        			// Single quotes in the JobID are doubled so the value stays inside the
		        			// SQL literal; the table name carries the per-phone suffix taken in
		        			// onCreate.
		        			String sql = " DELETE FROM " + table + " WHERE JobID = '" + pJobID.replace("'", "''") + "'";
							// Removes the local copy so the record no longer appears in the job
							// history once the server has confirmed.
							DatabaseHelper.execute(context, sql);
							//關閉資料庫
							DatabaseHelper.close();
						}
					}
					//失敗
					else {
						dialogType = R.drawable.icon_warning;
					}
					
					/////////////////////////////
					//對話框
					/////////////////////////////
					final int resultType = (int)dialogType;
					final String resultMessage = recvReason;
				
					// After the user acknowledges, the activity finishes whether the deletion
					// succeeded or not.
					showMessage( 
						resultType, 
						"", 
						resultMessage, 
						new TagClickListener() {
							@Override
							public void onClick(View v) {
								super.onClick(v);
						
								HistoryLocusActivity.this.finish();
							}
						}
					);
				}
				
				// 回報評分
				else if (recvAct.equals("JobScore")) {
					// Same icon choice as for deletion: Result "0" selects the message icon,
					// anything else keeps the warning icon.
					int dialogType = R.drawable.icon_warning;
					//成功
					if (recvResult.equals("0")) {
						//預設文字
						if (recvReason.equals("")) recvReason = "評分成功";
					
						dialogType = R.drawable.message;
		        		String jobID = "";
		        		String score = "";
		        		String comment="";
		        		// JobID, Score and Comment are taken from the request bundle built by
		        		// parseBundle, not from the reply, since the reply carries only the
		        		// result.
		        		Iterator<String> iter = bundle.keySet().iterator();
			        	while(iter.hasNext()){
			        	    String key = (String)iter.next(); 
			        	    String value = bundle.getString(key);
			        	    NetworkService.log(key, bundle.getString(key));
			        	    //筆號
			        		if(key.equals("JobID"))
			        			jobID =  bundle.getString("JobID");
			        		//評分
			        		else if(key.equals("Score"))
				        		score = value;
			        		//評論
			        		else if(key.equals("Comment"))
			        			comment = value;
			        	}
		        		//有此筆資料
		        		if (!jobID.equals("") && !score.equals("")) {
		        			//工單號完整資料表
		        			String table = "CallHistory" + tableSuffix;
		        			// Writes the score and comment into the local row with quotes doubled;
		        			// the update runs only when both JobID and score are known.
		        			String sql = "UPDATE " + table +
		        						 " SET Score = '" + score.replace("'", "''") + "', PassengerComment = '" + String.valueOf(comment).replace("'", "''") + "' " +
		        						 " WHERE JobID = '" + jobID.replace("'", "''") + "'";
		        			NetworkService.log("UPDATE", sql);
		        			DatabaseHelper.execute(context, sql);
		        			//關閉資料庫
		        			DatabaseHelper.close();
		        		}
		        
					}
					//失敗
					else {
						dialogType = R.drawable.icon_warning;
					}
					
					// 顯示訊息
					showMessage(dialogType, recvReason);
					//更新畫面
	        		if (bundle.containsKey("Score")) {
	        			// The screen update reads the score from the request and runs for both
	        			// success and failure results.
	        			final String finalScore = bundle.getString("Score"); 
	        			runOnUiThread(new Runnable() {
	        				@Override
	        				public void run() {
								TextView txtScore = findViewById(R.id.txt_score);
								RatingBar ratingScore = findViewById(R.id.rating_score);
								//評分
								if (!finalScore.equals("")) {
									ColorStateList textColor;
									if(Build.VERSION.SDK_INT >= 23){
										textColor = getResources().getColorStateList(R.color.white, context.getTheme());
									}
									else {
										textColor = getResources().getColorStateList(R.color.white);
									}
									//get score
									txtScore.setTextColor(textColor);
									// Same conversion as in bindRecord: the text shows the Double
									// form, and the rating bar gets the integer value.
									txtScore.setText(String.valueOf(Double.parseDouble(finalScore)));
									ratingScore.setRating(Integer.parseInt(finalScore));
									ratingScore.setVisibility(View.VISIBLE);
								}
	        				}
						});
	        		}
	        		if (bundle.containsKey("Comment")) {
	        			final String finalComment = bundle.getString("Comment"); 
	        			runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView txtPassengerComment = findViewById(R.id.txt_passenger_comment);
								txtPassengerComment.setMaxLines(2);
								// An empty comment hides the view; otherwise it is shown, capped
								// at two lines.
								if (finalComment.equals("")) {
									txtPassengerComment.setVisibility(View.GONE);
	    		                }
	    		            	else {
	    		            		txtPassengerComment.setText(finalComment);
	    		            		txtPassengerComment.setVisibility(View.VISIBLE);
	    		            	}
							}
	        			});
	        		}
				}
				else {
					// Any other Act is not handled by this screen, so receiving continues.
					isBreak = false;
				}
			}
			// 是否要終止接收
			returnBundle.putBoolean("isBreak", isBreak);
			return returnBundle;
		}
		catch (Exception ex) {
			// Any parse or decrypt error is logged and isBreak is forced to false, so the caller
			// keeps receiving.
			NetworkService.log("Ex", ex.getMessage());
			// 是否要終止接收
			if (returnBundle.containsKey("isBreak"))
				returnBundle.remove("isBreak");
			returnBundle.putBoolean("isBreak", false);
			
			return returnBundle;
		}
	}
	
	/**
	 * Turns the RecordList value into route records on the UI thread, draws them, then opens score
	 * entry when the extras ask for it. Records are separated by "*"; empty ones and those with
	 * fewer than three "|"-separated fields are dropped before drawLocus parses them.
	 */
	private void loadHistoryLocus (String recordList) {
		
		final String jsListRecord = recordList;
		
		HistoryLocusActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				ArrayList<String> listRecordPoint = new ArrayList();
    			//取出所有紀錄
        		String[] callStatusArray = jsListRecord.split("\\*");
        		for(String callStatus: callStatusArray){		
        			if (callStatus != null && !callStatus.equals("")) {
        				String[] statusArray= callStatus.split("\\|");
        				//至少3個參數
        				if (statusArray.length >= 3) {
        					listRecordPoint.add(callStatus);
        				}
        			}
        		}
        		// 繪製軌跡
        		drawLocus(listRecordPoint);

    			//需要評分則顯示評分對話框
    			if (jobBundle.containsKey("ShowScore") && jobBundle.getBoolean("ShowScore")) {
    				//取傳遞訊息
					String pFleet = jobBundle.containsKey("Fleet") ? jobBundle.getString("Fleet") : "";
					String pJobID = jobBundle.containsKey("JobID") ? jobBundle.getString("JobID") : "";
					String pCallNo = jobBundle.containsKey("CallNo") ? jobBundle.getString("CallNo") : "";
					String pAppointDT = jobBundle.containsKey("AppointDT") ? jobBundle.getString("AppointDT") : "";
	    			// Score entry opens automatically only when ShowScore was passed as true,
	    			// after the route is drawn, with the same arguments the score text uses.
	    			showScore(pFleet, pCallNo, pJobID, pAppointDT, -1);
    			}
			}
		});
	}
}
