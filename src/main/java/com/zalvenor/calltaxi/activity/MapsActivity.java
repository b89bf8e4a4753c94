package com.zalvenor.calltaxi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.maps.AddressSearchTask;
import app.maps.NearbyAddressTask;
import app.util.AddressGeocoder;
import app.util.DirectionsParser;
import app.util.MessageCodes;
import app.util.TagClickListener;
import db.DatabaseHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.LinphoneService;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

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

    /** The menu's entries: a title and the screen that it opens. */
    static final Object[][] MENU = {
            {"會員資料", InformationActivity.class},
            {"系統設定", SystemSetupActivity.class},
            {"企業簽單", CompanyPayActivity.class},
            {"MeNGo點數", MenGoActivity.class},
            {"信用卡", DirectPayAllCardActivity.class},
            {"Google Pay", GooglePaymentActivity.class},
            {"進行中車輛", RunningJobActivity.class},
            {"黑名單", BlackTaxiActivity.class},
            {"乘車紀錄", HistoryActivity.class},
            {"我的地點", MyAddressActivity.class},
            {"機場接送", ShuttleActivity.class},
    };

    public GoogleMap map;
    public EditText pickupEdit;
    public EditText dropoffEdit;
    /** The drop-off text that its point (dropoffEdit's tag) was searched for. */
    String dropoffSearchText = "";
    /** Whether the address typed last was not found (AddressSearchTask). */
    public boolean addressNotFound = false;
    /** The save-place dialog while it shows. */
    public Dialog saveAddressDialog;
    /** The extra fare that the passenger offers (ExtraChargeClickListener); "" for none. */
    public String extraFee = "";
    Button requestButton;
    NearbyAddressTask nearbyAddressTask;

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
        pickupEdit.setOnEditorActionListener(searchListener);
        dropoffEdit.setOnEditorActionListener(searchListener);
        requestButton = (Button) findViewById(R.id.request_button);
        requestButton.setOnClickListener(new RequestRideClickListener(this));
        findViewById(R.id.save_place_button).setOnClickListener(v -> showSaveAddressDialog());
        CheckBox extraChargeCheck = (CheckBox) findViewById(R.id.extra_charge_check);
        extraChargeCheck.setOnClickListener(new ExtraChargeClickListener(this, extraChargeCheck));
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMapMessage(msg);
            }
        };
        findViewById(R.id.menu_button).setOnClickListener(v -> showMenu());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        if (NetworkService.handler != null) {
            NetworkService.handler.sendMessage(Message.obtain(NetworkService.handler, START_SOCKET, NetworkService.heartBeat));
        }
    }

    /** The menu: every screen that the map screen leads to. */
    public void showMenu() {
        String[] titles = new String[MENU.length];
        for (int i = 0; i < MENU.length; i++) {
            titles[i] = (String) MENU[i][0];
        }
        new AlertDialog.Builder(this).setItems(titles, (dialog, which) -> {
            if (MENU[which][1] == ShuttleActivity.class) {
                showShuttleDestinations();
            } else {
                openActivity(new Intent(this, (Class<?>) MENU[which][1]), requestCode);
            }
        }).show();
    }

    /** The shuttle's destinations of the login reply: the one chosen opens ShuttleActivity with its routes. */
    public void showShuttleDestinations() {
        final String[] destinations = (String[]) NetworkService.shuttleDestinationList.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("請選擇目的地").setItems(destinations, (dialog, which) ->
                openActivity(new Intent(this, ShuttleActivity.class).putExtra("Destination", destinations[which]), requestCode)).show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnCameraIdleListener(this::onCameraIdle);
        float zoom = getSharedPreferences("GoogleMap", MODE_PRIVATE).getFloat("zoom", 15.0F);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(NetworkService.startLat, NetworkService.startLng));
        builder.zoom(zoom);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    /** The camera stopped: the pickup becomes the address at the map's centre, unless that is the place just looked up. */
    void onCameraIdle() {
        LatLng target = map.getCameraPosition().target;
        if (target.equals(pickupEdit.getTag())) {
            return;
        }
        if (nearbyAddressTask != null) {
            nearbyAddressTask.cancel();
        }
        pickupEdit.setText("");
        pickupEdit.setTag(null);
        nearbyAddressTask = new NearbyAddressTask(this, target, pickupEdit, requestButton);
        nearbyAddressTask.start();
    }

    /** The keyboard's search key on the pickup or the drop-off looks the address up; the pickup's also moves the map there. */
    final TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            EditText edit = (EditText) view;
            String address = edit.getText().toString().trim();
            if (address.length() == 0) {
                return false;
            }
            CloseSoftKeyboard(edit);
            if (edit == dropoffEdit) {
                dropoffSearchText = address;
            }
            AddressSearchTask task = new AddressSearchTask(MapsActivity.this, address, edit);
            if (edit == pickupEdit) {
                task.setMap(map);
            }
            task.setShowProgress(true);
            task.start();
            return true;
        }
    };

    /** The dialog that saves the pickup as one of the passenger's places (SaveLocationClickListener). */
    public void showSaveAddressDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_save_place, null);
        EditText nameEdit = (EditText) view.findViewById(R.id.save_place_name);
        EditText addressEdit = (EditText) view.findViewById(R.id.save_place_address);
        EditText memoEdit = (EditText) view.findViewById(R.id.save_place_memo);
        addressEdit.setText(pickupEdit.getText());
        Object tag = pickupEdit.getTag();
        LatLng location = tag instanceof LatLng ? (LatLng) tag : map.getCameraPosition().target;
        view.findViewById(R.id.save_place_ok).setOnClickListener(new SaveLocationClickListener(this, nameEdit, addressEdit, memoEdit, location));
        saveAddressDialog = new AlertDialog.Builder(this).setTitle("新增我的地點").setView(view).show();
    }

    /** Opens the booking screen for the pickup, with the drop-off and the route between them when they are known. */
    public void showAddressPicker(final String pickup) {
        Object tag = pickupEdit.getTag();
        if (!(tag instanceof LatLng)) {
            showMessage("請設定上車地點");
            return;
        }
        final LatLng start = (LatLng) tag;
        final String dest = dropoffEdit.getText().toString().trim();
        final Object destTag = dropoffEdit.getTag();
        showProgressDialog("請稍後", "處理中...");
        new Thread() {
            @Override
            public void run() {
                final Intent intent = new Intent(context, NewCallTaxiActivity.class);
                intent.putExtra("PickupAddress", pickup);
                intent.putExtra("DestAddress", dest);
                intent.putExtra("Start_Lat", start.latitude);
                intent.putExtra("Start_Lng", start.longitude);
                if (!extraFee.equals("")) {
                    intent.putExtra("Notice", "額外加價:" + extraFee);
                }
                LatLng end = destTag instanceof LatLng && dest.equals(dropoffSearchText) ? (LatLng) destTag : null;
                if (end == null && !dest.equals("")) {
                    end = new AddressGeocoder(context, dest).resolveLatLng();
                }
                if (end != null) {
                    intent.putExtra("End_Lat", end.latitude);
                    intent.putExtra("End_Lng", end.longitude);
                    addRoute(intent, start, end);
                }
                dismissProgressDialog();
                runOnUiThread(() -> openActivity(intent, requestCode));
            }
        }.start();
    }

    /** The map service's route from start to end: its points as NaviPoint ("lat,lng") and its length in metres as Distance. */
    void addRoute(Intent intent, LatLng start, LatLng end) {
        try {
            String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + start.latitude + "," + start.longitude
                    + "&destination=" + end.latitude + "," + end.longitude + "&language=zh-TW&key=" + NetworkService.googleMapKey;
            String json = NetworkService.httpGet(url);
            if (json.equals("")) {
                return;
            }
            List routes = new DirectionsParser().parseRoutes(new JSONObject(json));
            if (routes.size() == 0) {
                return;
            }
            List<String> points = new ArrayList<>();
            int distance = 0;
            for (Object o : (List) routes.get(0)) {
                Map point = (Map) o;
                if (point.containsKey("lat")) {
                    points.add(point.get("lat") + "," + point.get("lng"));
                } else if (point.containsKey("distance_value")) {
                    distance = Integer.parseInt((String) point.get("distance_value"));
                }
            }
            intent.putExtra("NaviPoint", points.toArray(new String[0]));
            intent.putExtra("Distance", distance);
        } catch (Exception e) {
            NetworkService.log("Route", e.getMessage());
        }
    }

    /** The Base64 text of a contract (NetworkService.contractUrl). */
    public byte[] decodeData(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /** A fleet's contract: agreeing to it is remembered for the phone, and the call goes on. */
    public void showContractDialog(String name, String text, boolean mustAgree) {
        if (!mustAgree) {
            showMessage(name, text, null);
            return;
        }
        showConfirmDialog(R.drawable.dialog_icon_question, name, text, "不同意", "同意", new TagClickListener(), new TagClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                SharedPreferences preferences = getSharedPreferences("DiversificationContract", MODE_PRIVATE);
                Set<String> phones = new HashSet<>(preferences.getStringSet("LoginPhoneNum", new HashSet<String>()));
                phones.add(NetworkService.phoneNumber);
                preferences.edit().putStringSet("LoginPhoneNum", phones).commit();
                requestButton.performClick();
            }
        });
    }

    void handleMapMessage(Message msg) {
        if (msg.what == MessageCodes.SEND_DISPATCH) {
            sendDispatch((String) msg.obj);
        } else if (msg.what == MessageCodes.SERVER_MESSAGE) {
            NetworkService.log("Push", String.valueOf(msg.obj));
            Bundle frame = parseBundle(String.valueOf(msg.obj));
            if (frame.getString("Act", "").equals("Dispatch")) {
                onDispatch(frame);
            }
        } else if (msg.what == MessageCodes.CALL_FROM_HISTORY) {
            Bundle row = (Bundle) msg.obj;
            fillPickup(row.getString("CombineAddress", ""), new LatLng(Double.parseDouble(row.getString("Lat", "0")), Double.parseDouble(row.getString("Lon", "0"))));
        } else {
            onTripMessage(msg);
        }
    }

    /** Sends a dispatch command (DispatchTaxiFee, DispatchAssign, …) on NetworkService's lasting connection, which the answer Dispatch comes back on. */
    public void sendDispatch(final String command) {
        new Thread() {
            @Override
            public void run() {
                if (NetworkService.clientThread == null || !NetworkService.clientThread.send(command)) {
                    showMessage("無法連線到伺服器，請稍後再試。");
                }
            }
        }.start();
    }

    /** The server's answer to a dispatch: the job is recorded and followed on CarLocationActivity, or the reason shows. */
    void onDispatch(Bundle reply) {
        if (!reply.getString("Result", "").equals("0")) {
            String reason = reply.getString("Reason", "");
            showMessage(reason.equals("") ? "叫車失敗，請稍後再試。" : reason);
            return;
        }
        recordJob(reply);
        Intent intent = new Intent(this, CarLocationActivity.class);
        intent.putExtra("JobID", reply.getString("JobID", ""));
        intent.putExtra("AppointDT", reply.getString("AppointDT", ""));
        openActivity(intent, requestCode);
    }

    /**
     * Records a dispatched job (the fields of the Dispatch answer): the preference RunningJob (JobID,
     * AppointDT) and the job's row of the table CallHistory + phone number (DatabaseHelper).
     */
    public void recordJob(Bundle job) {
        getSharedPreferences("RunningJob", MODE_PRIVATE).edit()
                .putString("JobID", job.getString("JobID", ""))
                .putString("AppointDT", job.getString("AppointDT", ""))
                .commit();
        Bundle row = new Bundle(job);
        row.remove("Act");
        row.remove("Result");
        row.remove("Reason");
        List<Bundle> rows = new ArrayList<>();
        rows.add(row);
        DatabaseHelper.insertList(this, rows, "CallHistory" + NetworkService.phoneNumber);
        DatabaseHelper.close();
    }

    /**
     * The pushes of a running job (MyFirebaseService): a cancel and the car's arrival show, a driver's
     * message leads to the chat, the end of the ride asks for a rating.
     */
    void onTripMessage(Message msg) {
        if (msg.what == MessageCodes.JOB_CANCELED) {
            String text = msg.obj == null ? "" : String.valueOf(msg.obj);
            showMessage(R.drawable.dialog_icon_warning, text.equals("") ? "本次叫車已取消。" : text);
        } else if (msg.what == MessageCodes.CAR_REACH) {
            showMessage(R.drawable.dialog_icon_success, "您叫的車已到達上車地點。");
        } else if (msg.what == MessageCodes.SIP_MESSAGE) {
            final Bundle push = (Bundle) msg.obj;
            showConfirmDialog(R.drawable.dialog_icon_question, "司機訊息", push.getString("alert", ""), "關閉", "查看", new TagClickListener(), new TagClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    if (LinphoneService.getInstance() != null) {
                        LinphoneService.getInstance().forwardToSipActivity(push.getString("jobID", ""), "", "", false, push.getString("SipAssignAddressInfo", ""));
                    }
                }
            });
        } else if (msg.what == MessageCodes.SIP_MESSAGE_ADD) {
            // a chat message that LinphoneService read: the open chat screen shows it or offers its job
            if (SipActivity.getInstance() != null) {
                SipActivity.getInstance().handleJobMessage((HashMap) msg.obj);
            }
        } else if (msg.what == MessageCodes.REACH_DST) {
            openScore(String.valueOf(msg.obj));
        }
    }

    /** The ride ended: it becomes the last job, not yet rated, and ScoreActivity rates its driver (from the job's CallHistory row). */
    void openScore(String jobId) {
        Bundle job = new Bundle();
        job.putString("JobID", jobId);
        try (Cursor cursor = DatabaseHelper.getDatabase(this).rawQuery("SELECT * FROM \"CallHistory" + NetworkService.phoneNumber + "\" WHERE JobID = ?", new String[] {jobId})) {
            if (cursor.moveToFirst()) {
                for (String column : new String[] {"Fleet", "CallNo", "AppointDT"}) {
                    if (cursor.getColumnIndex(column) != -1) {
                        job.putString(column, cursor.getString(cursor.getColumnIndex(column)));
                    }
                }
            }
        } catch (SQLiteException e) {
            NetworkService.log("Score", e.getMessage());
        }
        DatabaseHelper.close();
        getSharedPreferences("LastJob", MODE_PRIVATE).edit().putString("JobID", jobId).putString("Score", "").commit();
        openActivity(new Intent(this, ScoreActivity.class).putExtras(job), requestCode);
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.hasExtra("Send")) {
            new RequestTask(context, data.getStringExtra("Send"), "請稍後", "評分送出中...").start();
        } else if (resultCode == RESULT_OK && data != null && data.hasExtra("PickupAddress")) {
            fillPickup(data.getStringExtra("PickupAddress"), new LatLng(data.getDoubleExtra("Start_Lat", 0), data.getDoubleExtra("Start_Lng", 0)));
        }
    }

    /** A place chosen elsewhere (a ride of the history, one of my places) becomes the pickup, and the map moves there. */
    void fillPickup(String address, LatLng point) {
        if (nearbyAddressTask != null) {
            nearbyAddressTask.cancel();
        }
        lastPickupText = address;
        pickupEdit.setText(address);
        pickupEdit.setTag(point);
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(point));
        }
    }

    /** The reply to a rating sent from here: the job's row keeps the score and comment, and the result shows. */
    @Override
    public Bundle parseResponse(String reply, String act, String request, boolean flag) {
        Bundle bundle = super.parseResponse(reply, act, request, flag);
        if (act.equals("JobScore") && bundle.getBoolean("isBreak", false)) {
            String reason = bundle.getString("Reason", "");
            if (bundle.getString("Result", "").equals("0")) {
                Bundle sent = parseBundle(request);
                Bundle row = new Bundle();
                row.putString("JobID", sent.getString("JobID", ""));
                row.putString("Score", sent.getString("Score", ""));
                row.putString("PassengerComment", sent.getString("Comment", ""));
                List<Bundle> rows = new ArrayList<>();
                rows.add(row);
                DatabaseHelper.insertList(this, rows, "CallHistory" + NetworkService.phoneNumber);
                DatabaseHelper.close();
                showMessage(R.drawable.dialog_icon_success, reason.equals("") ? "評分成功" : reason);
            } else {
                showMessage(R.drawable.dialog_icon_warning, reason.equals("") ? "評分失敗" : reason);
            }
        }
        return bundle;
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
