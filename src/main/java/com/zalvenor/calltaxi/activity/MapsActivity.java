package com.zalvenor.calltaxi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import app.util.MessageCodes;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

/**
 * The map screen that login opens: the pickup and drop-off over the map, and the receiver of the
 * dispatch server's pushes (through its handler).
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    /** The message code that makes NetworkService start its dispatch connection. */
    static final int START_SOCKET = 2;

    public static Handler handler;
    public static String lastPickupText = "";
    private static MapsActivity instance;

    public GoogleMap map;
    public EditText pickupEdit;
    public EditText dropoffEdit;

    public static MapsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        initActivity();
        instance = this;
        pickupEdit = (EditText) findViewById(R.id.pickup_edit);
        dropoffEdit = (EditText) findViewById(R.id.dropoff_edit);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMapMessage(msg);
            }
        };
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        if (NetworkService.handler != null) {
            NetworkService.handler.sendMessage(Message.obtain(NetworkService.handler, START_SOCKET, NetworkService.heartBeat));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
    }

    void handleMapMessage(Message msg) {
        if (msg.what == MessageCodes.SERVER_MESSAGE) {
            NetworkService.log("Push", String.valueOf(msg.obj));
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
            handler = null;
        }
        super.onDestroy();
    }
}
