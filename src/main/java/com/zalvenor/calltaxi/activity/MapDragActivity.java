/*
 * Lets the user pick a pickup point by dragging the map, where the camera target is the chosen
 * coordinate. Each time the camera stops, a background thread reverse-geocodes that point and
 * shows the result as a suggestion the user can apply to the address text. The confirm button
 * splits that text into an address and a parenthesised memo and checks it with
 * NetworkService.parseAddress unless it equals the address passed in. It then returns Lat, Lon,
 * Addr, an optional AddrMemo and AddrArray with RESULT_OK. The zoom level is kept in the
 * "GoogleMap" preferences between openings.
 */
package com.zalvenor.calltaxi.activity;

import app.util.AddressResolver;
import app.util.TagClickListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class MapDragActivity extends BaseActivity implements OnMapReadyCallback {
	TextView addressView=null; //顯示地址
	TextView confirmButton=null; //確定地址按鈕
	Bundle intentExtras=null;
	String allowInputAddress="";
	String lon="";
	String lat="";
	String originalAddress="";
	private GoogleMap googleMap=null;
	/**
	 * Stays null until onMapReady runs, so taps on the confirm button before then do nothing.
	 */
	LatLng selectedLatLng=null;
	LinearLayout panel=null;
	TextView addressHint=null; //地址訊息
	TextView resultButton=null; //確定地址按鈕
	Marker centerMarker=null;

	/**
	 * Must run after initActivity because it reads headerView.
	 */
	private void initViews() {
		confirmButton= (TextView) findViewById(R.id.cancel); 
		addressView = (TextView) findViewById(R.id.address); //顯示地址
		panel = (LinearLayout) findViewById(R.id.panel);
		addressHint = (TextView) findViewById(R.id.address_hint); //地址訊息
		resultButton = (TextView) findViewById(R.id.result_button); //確定地址按鈕
		panel.getBackground().setAlpha(160);
		addressHint.setTextColor(0xA0000000);
		TextView headerTextView=(TextView) headerView.findViewById(R.id.header_text);
		headerTextView.setText("確認上車地點");
		confirmButton.setText("確定\n位置");
		confirmButton.setTextColor(Color.WHITE); //設定顏色
		confirmButton.setVisibility(View.VISIBLE); //顯示按鈕
		confirmButton.setOnClickListener(new View.OnClickListener() {  //按鈕事件
			@Override
			public void onClick(View v) {
				if (selectedLatLng==null) return;
				final String address=addressView.getText().toString();
				String addr="";
				String addressMemo="";
				// Splits at the first "(": "Main Rd 5 (Gate B)" gives addr "Main Rd 5 " (trailing
				// space kept) and memo "Gate B".
				if (address.indexOf("(")!=-1) {
					addressMemo=address.substring(address.indexOf("(")+1);
					if (addressMemo.endsWith(")")) addressMemo=addressMemo.substring(0,addressMemo.length()-1);
					addr=address.substring(0,address.indexOf("("));
				} else {
					addr=address;
				}
				//待執行結果
				final Bundle result = new Bundle();
				result.putString("Lat", String.valueOf(selectedLatLng.latitude));
				result.putString("Lon", String.valueOf(selectedLatLng.longitude));
				result.putString("Addr", addr);
				if (!addressMemo.equals("")) result.putString("AddrMemo", addressMemo);
				//判斷是否能分辨出縣市鄉與路
				if (addr.equals(originalAddress)) {//原始地址
					Intent intent = new Intent();
					intent.putExtras(result); //待執行結果
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// Elements 0, 1 and 2 are read as county, town and road.
					final String[] addrArray = NetworkService.parseAddress(activity, addr);
					result.putStringArray("AddrArray", addrArray);
					final String county=addrArray[0];
					final String town=addrArray[1];
					final String road=addrArray[2];
					if (!county.equals("") && !town.equals("") && !road.equals("")) { //是否能定位
						Intent intent = new Intent();
						intent.putExtras(result); //待執行結果
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						// This branch runs only when both county and town are empty, so both
						// labels always appear and the user cannot go on.
						if (county.equals("") && town.equals("")) {//都無法精確定位
							String str="";
							if (county.equals("")) str+="縣/市"; //無法定位
							if (town.equals("")) {
								if (str.length()>0) str+=",";
								str+="鄉鎮市區"; //無法定位
							}
							str+="無法分辨";
							showMessage(str);
						} else {//大致上可以定位
							// Some parts are missing but not both county and town; the dialog
							// lists the missing parts, and answering yes returns the result
							// anyway.
							String str="";
							if (county.equals("")) str+="縣/市"; //無法定位
							if (town.equals("")) {
								if (str.length()>0) str+=",";
								str+="鄉鎮市區"; //無法定位
							}
							if (road.equals("")) {
								if (str.length()>0) str+=",";
								str+="路名"; //無法定位
							}
							str+="無法分辨,是否繼續?";
							final String msgstr = str;
							showConfirmDialog(R.drawable.ic_warning_5,"",msgstr,"否","是",null, new TagClickListener() {
								@Override
								public void onClick(View view) {
									super.onClick(view);
									Intent intent = new Intent();
									intent.putExtras(result); //待執行結果
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							});
						}
					}
				}
			}
		});
		intentExtras = getIntent().getExtras();//接收傳入參數
		if (intentExtras!=null) {//有傳遞資料
			if (intentExtras.containsKey("AllowInputAddress")) allowInputAddress=intentExtras.getString("AllowInputAddress").toUpperCase();
			if (intentExtras.containsKey("Lon")) lon=intentExtras.getString("Lon");
			if (intentExtras.containsKey("Lat")) lat=intentExtras.getString("Lat");
			if (intentExtras.containsKey("Addr")) { //有地址
				originalAddress=intentExtras.getString("Addr");
				addressView.setText(originalAddress);
			}
		}
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa_mapdrag);

		initActivity();//統一標頭分類
		initViews();

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap=googleMap;
		SharedPreferences sharedPreferences = getSharedPreferences("GoogleMap", MODE_PRIVATE);
		// Defaults to zoom 15 on first use; the camera-move listener below keeps this value
		// current.
		float zoom = sharedPreferences.getFloat("zoom", 15);

		// A fixed default point used unless both Lat and Lon extras are non-empty; a non-numeric
		// value makes parseDouble throw.
		selectedLatLng = new LatLng(25.041568, 121.54403);
		if (!lon.equals("") && !lat.equals("")) {
			double Lat = Double.parseDouble(lat);
			double Lng = Double.parseDouble(lon);
			selectedLatLng= new LatLng(Lat, Lng);
		}

		this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, zoom));
		this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); //設定地圖類型

		UiSettings settings= this.googleMap.getUiSettings();
		settings.setCompassEnabled(true);//設定是否顯示指南針
		settings.setRotateGesturesEnabled(false); //設定是否允許旋轉
		settings.setTiltGesturesEnabled(false); //設定是否允許傾斜
		settings.setScrollGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);//設定是否允許縮放地圖
		settings.setMyLocationButtonEnabled(false);//設定「目前所在位置」的按鈕
		settings.setZoomControlsEnabled(true);//設定地圖縮放按鈕
		settings.setMapToolbarEnabled(false); //地圖工具列
		this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				SharedPreferences sharedPreferences = getSharedPreferences("GoogleMap", MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				// Written on every camera move so the next opening starts at the last zoom; commit
				// writes synchronously.
				edit.putFloat("zoom", googleMap.getCameraPosition().zoom);//加入地圖縮放比
				edit.commit();
			}
		});

		this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() { //地圖移動結束
			@Override
			public void onCameraIdle() {
				// The previous suggestion is hidden and its click listener removed before the new
				// lookup starts, so an old address cannot be applied to a new point.
				selectedLatLng=googleMap.getCameraPosition().target;
				panel.setVisibility(View.GONE);
				resultButton.setVisibility(View.GONE);
				addressHint.setVisibility(View.GONE);
				resultButton.setOnClickListener(null);
				new AddressLookupThread(activity,selectedLatLng).start();
			}
		});
	}
	/**
	 * Keeps the coordinate it was started with, so its result can be checked against the current
	 * camera target.
	 */
	class AddressLookupThread extends Thread {
		LatLng location;
		Activity activity;

		public AddressLookupThread(Activity activity, LatLng location) {
			this.activity = activity;
			this.location = location;
		}
		@Override
		public void run() {
			super.run();
			AddressResolver addressResolver=new AddressResolver(activity, location);
			final String address= addressResolver.resolveAddress(); //反查地址
			// The lookup runs on this thread, and the result goes back to the UI thread to update
			// views.
			runOnUiThread(new AddressResultUpdater(this,address));
		}

		class AddressResultUpdater implements Runnable {
			final AddressLookupThread lookup;
			final String address;

			AddressResultUpdater(AddressLookupThread lookup, String address) {
				this.lookup = lookup;
				this.address = address;
			}
			@Override
			public void run() { //結果處理
				// Drops the result if the camera has moved on since the lookup began; addresses
				// shorter than 3 characters show an "unknown address" toast instead.
				if (selectedLatLng.equals(lookup.location)) {
					if (address.length()>=3) {
						resultButton.setOnClickListener(new AddressApplyClickListener(this));
						panel.setVisibility(View.VISIBLE);
						resultButton.setVisibility(View.VISIBLE);
						addressHint.setVisibility(View.VISIBLE);
						addressHint.setText(address);
					} else {
						Toast.makeText(MapDragActivity.this.activity, "未知的地址", Toast.LENGTH_SHORT).show();
					}
				}
			}

			class AddressApplyClickListener implements View.OnClickListener {
				final AddressResultUpdater updater;

				AddressApplyClickListener(AddressResultUpdater updater){
					this.updater=updater;
				}

				@Override
				public void onClick(View v) {//使用該地址
					// Copies the suggestion into addressView, which is the text the confirm button
					// reads and splits.
					addressView.setText(updater.address);
					panel.setVisibility(View.GONE);
					resultButton.setVisibility(View.GONE);
					addressHint.setVisibility(View.GONE);
				}
			} 
		}
	}
}
