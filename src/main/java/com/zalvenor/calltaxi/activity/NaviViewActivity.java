/*
 * Shows a trip on a map: a pickup marker, a destination marker and the planned route as a
 * polyline, then fits the camera to them. onCreate styles the toolbar, binds the two address
 * labels and requests the map asynchronously. Everything else happens in onMapReady, which reads
 * the intent extras only once the map exists and the labels are bound. Each drawn point is also
 * fed into boundsBuilder, which decides the final camera view.
 */
package com.zalvenor.calltaxi.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalvenor.calltaxi.R;

/**
 * 顯示駕車圖
 */
public class NaviViewActivity extends BaseActivity implements OnMapReadyCallback {

	/**
	 * Set in onMapReady; markers and the polyline are added through it.
	 */
	private GoogleMap map=null;
	
	TextView pickupView=null;
	TextView destView=null;
	
	String pickupAddress="";
	String destAddress="";
	
	int distance = 0;
	
	/**
	 * -1 is the unset value; a coordinate pair becomes a LatLng only when both of its values
	 * differ from -1.
	 */
	double startLat=-1;
	double startLng=-1;
	
	double endLat=-1;
	double endLng=-1;
	
	LatLng startPoint=null;
	LatLng endPoint=null;
	
	/**
	 * Route points as "lat,lng" strings; stays empty when the extra is absent, so no route points
	 * are drawn.
	 */
	String[] naviPoints = new String[0];
	
	/**
	 * Collects every marker and route point so the camera can frame them all at once.
	 */
	LatLngBounds.Builder boundsBuilder=new LatLngBounds.Builder();
	
	Bundle extras=null;
	
	Marker startMarker=null;
	Marker endMarker=null;
	
	
	
	//================================================================================
	// 1            initViews            
	//================================================================================
	private void initViews()
	{		
		pickupView = (TextView) findViewById(R.id.textView6);
		destView= (TextView) findViewById(R.id.textView4);
		
		// Keeps long addresses on one line.
		pickupView.setSingleLine(true);		
		destView.setSingleLine(true);		
	}
	
	
	
	//================================================================================
	// 2            readIntentExtras            
	//================================================================================
	private void readIntentExtras()
	{
		//讀取帶過來的資料
		extras = getIntent().getExtras();
					
		// Without extras the activity is finished, but onMapReady still continues, finds no points
		// and returns before moving the camera.
		if(extras!=null)
		{
			//地址
			if(extras.containsKey("PickupAddress"))
			{
				pickupAddress = extras.getString("PickupAddress");
			}
			
			if(extras.containsKey("DestAddress"))
			{
				destAddress = extras.getString("DestAddress");
			}
			
			//經緯度
			if(extras.containsKey("Start_Lat"))
			{
				startLat=extras.getDouble("Start_Lat");
			}
			
			if(extras.containsKey("Start_Lng"))
			{
				startLng=extras.getDouble("Start_Lng");
			}
			
			if(extras.containsKey("End_Lat"))
			{
				endLat=extras.getDouble("End_Lat");
			}
			
			if(extras.containsKey("End_Lng"))
			{
				endLng=extras.getDouble("End_Lng");
			}
			
			//Distance 
			if(extras.containsKey("Distance"))
			{
				distance = extras.getInt("Distance");
			}
			
			
			//取得預估路線資料 (NaviPoint)
			if(extras.containsKey("NaviPoint"))
			{
				naviPoints = extras.getStringArray("NaviPoint");				
			}			
			
			//經緯度資料
			if(startLat!=-1 && startLng!=-1)
			{
				// Built only after all four coordinates are read, so each endpoint needs both its
				// latitude and longitude present in the extras.
				startPoint = new LatLng(startLat,startLng);
			}			
			
			if(endLat!=-1 && endLng!=-1)
			{
				endPoint = new LatLng(endLat,endLng);
			}			
			
			//地址
			pickupView.setText(pickupAddress);
			destView.setText(destAddress);		 
				
		}
		else
		{
			finish();
		}		
	}
	
	
	
	
	
	//================================================================================
	// A            onCreate            
	//================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_navi_view);	
		
		//toolbar		
		initActivity();
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.activityToolbar);
		toolbar.setBackgroundResource(R.color.bar_green);
		TextView titleLabel =(TextView)toolbar.findViewById(R.id.labelTitle);		
		titleLabel.setTextColor(ContextCompat.getColor(context, R.color.cardview_light_background));
		
		//init views		
		initViews();
		
		//地圖
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);				
		// onMapReady runs later through this callback; until then map stays null.
		mapFragment.getMapAsync(this);		
	}
	
	
	
	
	
	
	
	
	
	//================================================================================
	// B4            onMapReady(GoogleMap map)
	//================================================================================	
	@Override
	public void onMapReady(GoogleMap map) 
	{		
		this.map=map;		
		
		UiSettings settings = map.getUiSettings();
		
		settings.setCompassEnabled(true);
		// Rotation and tilt are off, so the map stays north-up and flat while panning and zooming
		// remain available.
		settings.setRotateGesturesEnabled(false);
		settings.setTiltGesturesEnabled(false);
		settings.setScrollGesturesEnabled(true); //允許移動
		settings.setZoomGesturesEnabled(true); //允許縮放
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(true);
		settings.setMapToolbarEnabled(false); //on marker click
		
		//讀取帶過來的資料
		readIntentExtras();
		
		
		//顯示上車點
		if(startPoint!=null)
		{
			// Extras were read just above, so startPoint and endPoint are set by now; each becomes
			// a fixed, non-draggable marker.
			LatLng point = new LatLng(startPoint.latitude, startPoint.longitude);
			
			MarkerOptions option = new MarkerOptions()
					.position(point);
			
			option.draggable(false);
			option.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_person_green));
			startMarker=this.map.addMarker(option);
			
			boundsBuilder.include(point);
		}	
		
		//顯示目的地
		if(endPoint !=null)
		{
			// Removes a destination marker left by an earlier call, so at most one is shown.
			if(endMarker!=null)
			{
				endMarker.remove();
				endMarker=null;
			}
			
			LatLng point = new LatLng(endPoint.latitude, endPoint.longitude);
			
			MarkerOptions option = new MarkerOptions()
					.position(point);
			
			option.draggable(false);
			option.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dest));				
			
			endMarker=this.map.addMarker(option);
			
			boundsBuilder.include(point);
			
		}		
		
		
		//繪製路線
		PolylineOptions polyOptions=new PolylineOptions();
		
		for(String s : naviPoints)
		{
			// Each entry is split on commas; entries with fewer than two parts are skipped and
			// extra parts ignored, e.g. "25.04,121.56" gives one route point. A non-numeric part
			// makes parseDouble throw, and nothing here catches it.
			String points[]=s.split(",");
			
			if(points.length>=2)
			{
				double lat = Double.parseDouble(points[0]);
				double lng = Double.parseDouble(points[1]);
				
				LatLng naviPoint=new LatLng(lat, lng);
				
				polyOptions.add(naviPoint);
				
				boundsBuilder.include(naviPoint);
			}
		}
		
		polyOptions.color(ContextCompat.getColor(context, R.color.google_blue));
		// The polyline is added even when it has no points.
		this.map.addPolyline(polyOptions);
		
		
		
		//=================================
		//定位
		//=================================
		if(startPoint==null && endPoint==null && polyOptions.getPoints().isEmpty())
		{
			// With nothing included, boundsBuilder.build would throw IllegalStateException, so the
			// camera is left where it is.
			return;
		}
		
		LatLngBounds bounds = boundsBuilder.build();
				
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// Padding is a fifth of the screen width, truncated to an int; a 1080-pixel-wide screen
		// gives 216 pixels.
		int padding = (int) (width*0.20);
		
		// Passing explicit width and height lets the bounds be fitted before the map view has been
		// laid out; the whole screen size is used here, not the map view's.
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);		 
		
		this.map.moveCamera(cu);
		
		
		
	}
	
	
}
