/*
 * Shows where the car assigned to one taxi job is on a map, with the job's details and buttons to
 * cancel or contact the driver. onCreate takes the job ID from the launching intent, starts a
 * LocationPoller for that job and registers a receiver that closes the screen when a broadcast
 * names the same job. Server replies come in through parseResponse, which decrypts them and splits
 * them into key/value records. A CarLocation reply goes to showCarLocation on the UI thread, which
 * redraws the map, fills the panel and writes the status to the local CallHistory table. A
 * JobCancel reply marks the job cancelled and closes the screen. showCarLocation does nothing
 * until onMapReady has stored the map, and the poller is suspended in onPause, resumed in onResume
 * and stopped in onDestroy.
 */
package com.zalvenor.calltaxi.activity;

import app.util.ClickFeedbackTask;
import app.util.SipStatusSync;
import app.util.TagClickListener;
import app.util.AesCipher;

import app.maps.LocationPoller;
import db.DatabaseHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the map through onMapReady after onCreate asks the map fragment for it; map, poller and
 * status fields are shared between the network reply path and the UI callbacks.
 */
public class CarLocationActivity extends BaseActivity implements
        OnMapReadyCallback {

    // ------ UI原件變數宣告 ------
    TextView appointTimeText = null;
    /**
     * Filled from CombineAddress on each redraw, and cleared in onCreate until the first reply.
     */
    TextView pickupAddressText = null;
    /**
     * Shows the server's Destination, unless the local history row for the job holds a DestAddr,
     * which takes its place.
     */
    TextView destinationText = null;
    View detailsDivider = null;
    TextView vehicleIdText = null;
    TextView carModelText = null;
    LinearLayout driverInfoPanel = null;
    TextView expectedMinutesText = null;
    TextView statusText = null;
    TextView fleetLabelText = null;
    TextView fleetText = null;
    TextView callNoText = null;
    TextView cancelCallButton = null;
    TextView extraInfoText = null;
    TextView phoneCallButton = null;
    TextView onlineCallText = null;

    // ------ 資料變數 ------
    Bundle intentExtras = null;
    /**
     * Starts as the intent's JobID; the safety message button can overwrite it, and
     * jobEventReceiver compares broadcasts against it.
     */
    String jobId = "";
    /**
     * Set to NetworkService.phoneNumber on each showCarLocation; the JobCancel branch of
     * parseResponse uses it to build the CallHistory table name.
     */
    String fleetCode = "";
    /**
     * Starting camera target; onMapReady uses the last known location when there is one, or a
     * fixed coordinate when there is none.
     */
    LatLng currentLatLng = null;

    // ------ 工具與服務 ------
    LocationPoller locationPoller = null;
    /**
     * Empty until the first car reply that has a SipStatus value; after that it keeps that value,
     * and while it is empty parseResponse passes the reply list through SipStatusSync.
     */
    String sipStatus = "";

    // ------ 地圖物件 ------
    private GoogleMap googleMap = null;
    /**
     * Removed again in showCarLocation once the status contains 到達 or 載客.
     */
    Marker pickupMarker = null;           // 上車地點標記
    Marker carMarker = null;
    /**
     * Holds the car icon marker that showCarLocation adds, despite its name.
     */
    Marker destinationMarker = null;
    /**
     * A straight two-point line from the pickup point to the car, not a road route.
     */
    Polyline routePolyline = null;        // 路線圖層

    /**
     * 跳脫 SQL 字串中的單引號
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. O'Neil
        // becomes O''Neil; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 清除所有地圖上的標記和路線
     */
    private void clearMapOverlays() {
        // Each tracked overlay is removed and its field set to null, so later null checks treat it
        // as gone; googleMap.clear() then also removes anything else drawn on the map.
        if (pickupMarker != null) {
            pickupMarker.remove();
            pickupMarker = null;
        }
        if (carMarker != null) {
            carMarker.remove();
            carMarker = null;
        }
        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * 撥打司機電話（先提醒司機電話僅限本次載客聯絡之用）
     */
    void callPhone(final String phoneNumber) {
        // Only the second button ("撥打") has a listener; ACTION_DIAL opens the dialer with the
        // number filled in and does not place the call by itself.
        showConfirmDialog(R.drawable.dialog_icon_confirm, "聯絡司機", "司機電話僅限本次載客聯絡之用，不得有違反個資法規之騷擾司機的行為，違者將依相關法規保留追訴權，提起訴訟。", "關閉", "撥打", null, new TagClickListener() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
            }
        });
    }

    /**
     * 設置平安簡訊按鈕
     */
    private void setupCallButton(final Bundle extras) {
        // Hidden first, so the button stays hidden when no extras are given.
        TextView groupCallButton = (TextView) findViewById(R.id.car_location_carGroup_btn);
        groupCallButton.setVisibility(View.GONE);

        // 若有傳遞 extras 則顯示按鈕
        if (extras != null) {
            groupCallButton.setVisibility(View.VISIBLE);
            groupCallButton.setText("平安\n簡訊");
            groupCallButton.setTextColor(Color.WHITE);

            // The message is built at click time from the extras captured here, so it shows the
            // reply that was on screen when the listener was set.
            groupCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String messageContent = "平安簡訊\n";
                    String fleetNumber = "";
                    String orderNumber = "";
                    String vehicleNumber = "";
                    String appointTime = "";

                    // Empty values are skipped, so a missing or blank key leaves that part of the
                    // message empty.
                    for (String key : extras.keySet()) {
                        String value = extras.getString(key);
                        if (value.equals("")) {
                            continue;
                        }
                        if (key.equals("Fleet")) {
                            fleetNumber = value;
                        }
                        if (key.equals("CallNo")) {
                            orderNumber = value;
                        }
                        // Also writes the job ID into the activity's jobId field, which
                        // jobEventReceiver uses to match broadcasts.
                        if (key.equals("JobID")) {
                            jobId = value;
                        }
                        if (key.equals("VehicleID")) {
                            vehicleNumber = value;
                        }
                        key.equals("CombineAddress");
                        if (key.equals("AppointDT")) {
                            appointTime = value;
                        }
                    }

                    // With Fleet "A", CallNo "12", VehicleID "345" the lines read "車隊 : A" and "隊編
                    // : 12  345", followed by the call time line.
                    messageContent += "車隊 : " + fleetNumber + "\n";
                    messageContent += "隊編 : " + orderNumber + "  " + vehicleNumber + "\n";
                    messageContent += "叫車時間 : " + appointTime;

                    // getJobMessage comes from BaseActivity; its text is appended after a blank
                    // line only when it is not empty.
                    String taxiIdentifier = getJobMessage(jobId);
                    if (!taxiIdentifier.equals("")) {
                        messageContent += "\n\n" + getJobMessage(jobId);
                    }

                    showMessage(messageContent);
                }
            });
        }
    }

    /**
     * 顯示汽車位置資訊
     */
    private void showCarLocation(Bundle carLocationData) {
        // 地圖尚未就緒時略過本次更新，等待下一次輪詢
        if (googleMap == null) {
            return;
        }

        // 設置平安簡訊按鈕
        setupCallButton(carLocationData);

        // 地圖清理 - 移除舊標記、路線
        clearMapOverlays();

        // 取得資料

        if (carLocationData != null && carLocationData.containsKey("CurrStatus")) {
            // Each value keeps its empty or zero default when its key is missing or blank in the
            // reply.
            String destinationAddress = "";
            String callNumber = "";
            String combinedAddress = "";
            String sipStatusValue = "";
            String currentJobId = "";
            String currentStatus = carLocationData.getString("CurrStatus");
            double startLongitude = 0, startLatitude = 0, endLongitude = 0, endLatitude = 0;
            String fleetNumber = "", orderNumber = "", vehicleNumber = "";
            String expectedMinutes = "", carBrand = "";
            String carModel = "", appointTime = "";

            // Lon/Lat are the pickup point and CurrentLon/CurrentLat are the car; these four are
            // parsed with Double.parseDouble, and a non-numeric value throws, which this method
            // does not catch.
            for (String key : carLocationData.keySet()) {
                String value = carLocationData.getString(key);
                if (value.equals(""))
                    continue;

                if (key.equals("Lon")) {
                    startLongitude = Double.parseDouble(value);
                }
                if (key.equals("Lat")) {
                    startLatitude = Double.parseDouble(value);
                }
                if (key.equals("CurrentLon")) {
                    endLongitude = Double.parseDouble(value);
                }
                if (key.equals("CurrentLat")) {
                    endLatitude = Double.parseDouble(value);
                }
                if (key.equals("Fleet")) {
                    fleetNumber = value;
                }
                if (key.equals("CallNo")) {
                    orderNumber = value;
                }
                if (key.equals("JobID")) {
                    currentJobId = value;
                }
                if (key.equals("VehicleID")) {
                    vehicleNumber = value;
                }
                if (key.equals("ExpectMins")) {
                    expectedMinutes = value;
                }
                key.equals("CurrentDistance");
                if (key.equals("CarBrand")) {
                    carBrand = value;
                }
                if (key.equals("CarModel")) {
                    carModel = value;
                }
                if (key.equals("CombineAddress")) {
                    combinedAddress = value;
                }
                if (key.equals("Destination")) {
                    destinationAddress = value;
                }
                if (key.equals("AppointDT")) {
                    appointTime = value;
                }
                if (key.equals("DriverMobileTEL11")) {
                    callNumber = value;
                }
                if (key.equals("SipStatus")) {
                    sipStatusValue = value;
                }
            }

            // 取得目的地位置
            String userFleet = NetworkService.phoneNumber;
            // The history lookup runs only when a phone number is known; with phone "0912" the
            // table is CallHistory0912.
            if (!userFleet.equals("")) {
                String historyTable = "CallHistory" + userFleet;
                // Rows for the job, newest AppointDT first, so the first row read is the latest
                // record.
                String query = "SELECT * FROM " + historyTable + " WHERE JobID = '" + escapeSql(currentJobId) + "' ORDER BY AppointDT DESC";

                Cursor cursor = null;
                List<?> dataList = new ArrayList<Object>();

                cursor = DatabaseHelper.query(context, query);
                // After moveToFirst the loop reads rows until the cursor has moved past the last
                // one, where its position equals the row count; with no rows nothing is read.
                int recordCount = cursor.getCount();
                cursor.moveToFirst();
                while (cursor.getPosition() != recordCount) {
                    Bundle bundle = new Bundle();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnName = cursor.getColumnName(i);
                        // Every column is copied as a string through BaseActivity.readColumn,
                        // keyed by its column name.
                        bundle.putString(columnName, BaseActivity.readColumn(cursor, columnName, i));
                    }
                    ((List<Bundle>) dataList).add(bundle);
                    cursor.moveToNext();
                }
                cursor.close();
                DatabaseHelper.close();

                // Only the newest row is used, and only its DestAddr replaces the server's
                // destination.
                if (dataList.size() > 0) {
                    Bundle jobDetail = (Bundle) dataList.get(0);
                    if (jobDetail.containsKey("DestAddr")) {
                        destinationAddress = jobDetail.getString("DestAddr");
                    }
                }
            }

            // 顯示上車或目的地座標名稱

            pickupAddressText.setText(combinedAddress);
            destinationText.setText(destinationAddress);

            // ------ 顯示司機隊編的撥號選單 ------
            List<String> callOptions = new ArrayList<String>();
            if (!callNumber.equals("")) {
                callOptions.add("撥打電話");
            }
            // sipStatus is filled only while empty, so the first non-empty SipStatus stays in
            // force for later replies.
            if (sipStatus.equals("")) {
                sipStatus = sipStatusValue;
            }
            if (!NetworkService.sipServerGw.equals("") && sipStatus.equals("1")) {
                callOptions.add("線上通聯");
            }
            if (callOptions.size() > 0) {
                phoneCallButton.setOnClickListener(new ActionClickListener(CarLocationActivity.this, callOptions, callNumber));
                phoneCallButton.setVisibility(View.VISIBLE);
            } else {
                phoneCallButton.setVisibility(View.GONE);
            }
            onlineCallText.setVisibility(View.GONE);

            // 更新資訊到資料庫

            fleetCode = NetworkService.phoneNumber;
            // Stores the server's current status in the local history row for this job, so the
            // history table follows the live status.
            String updateQuery = "UPDATE CallHistory" + fleetCode +
                    " SET CurrStatus = '" + escapeSql(currentStatus) + "'" +
                    " WHERE JobID = '" + escapeSql(currentJobId) + "'";
            DatabaseHelper.execute(context, updateQuery);
            DatabaseHelper.close();

            // 計算距離
            float[] distanceResults = new float[1];
            // A final copy, because the cancel listeners created below must send the job ID from
            // this reply.
            final String cancelJobId = currentJobId;
            // Fills distanceResults[0] with the distance in meters between the pickup point and
            // the car.
            Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, distanceResults);

            // 畫上車地點到汽車地點的路線

            LatLng pickupLocation = new LatLng(startLatitude, startLongitude);
            LatLng carLocation = new LatLng(endLatitude, endLongitude);

            ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
            routePoints.add(pickupLocation);
            routePoints.add(carLocation);

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(ContextCompat.getColor(context, R.color.bright_memu_blue));
            for (LatLng point : routePoints) {
                polylineOptions.add(point);
            }
            // Kept in routePolyline so clearMapOverlays and the arrived/carrying branch below can
            // remove it.
            routePolyline = googleMap.addPolyline(polylineOptions);

            // 新增上車地點標記

            MarkerOptions markerOptions = new MarkerOptions().position(pickupLocation);
            markerOptions.draggable(false);
            // Anchored at the image centre, so the icon sits centred on the pickup coordinate.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ruleshop_departure_green));
            markerOptions.anchor(0.5f, 0.5f);
            pickupMarker = googleMap.addMarker(markerOptions);

            // 組合車輛資訊文字（未使用）
            String snippetText = "";
            snippetText = fleetNumber + "    司機:" + orderNumber + vehicleNumber + "\r\n狀態:" + currentStatus;
            snippetText += "\r\n所需時間:大約" + expectedMinutes;

            // 新增車輛位置標記
            markerOptions = new MarkerOptions().position(carLocation);
            // With showFleet 0 the title is the vehicle number only; otherwise it is fleet and
            // call number, e.g. "A 12".
            if (NetworkService.showFleet == 0) {
                markerOptions.title(vehicleNumber);
            } else {
                markerOptions.title(fleetNumber + " " + orderNumber);
            }
            markerOptions.draggable(false);

            // Once the status contains 到達 or 載客 the pickup marker is taken off, and only the car
            // marker stays.
            if (currentStatus.indexOf("到達") != -1 || currentStatus.indexOf("載客") != -1) {
                if (pickupMarker != null) {
                    pickupMarker.remove();
                    pickupMarker = null;
                }
            }

            // 建立車輛與上車點的 Location 物件
            Location carLocationObj = new Location("service Provider");
            carLocationObj.setLatitude(carLocation.latitude);
            carLocationObj.setLongitude(carLocation.longitude);

            Location pickupLocationObj = new Location("service Provider");
            pickupLocationObj.setLatitude(pickupLocation.latitude);
            pickupLocationObj.setLongitude(pickupLocation.longitude);

            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ruleshop_car_icon));
            markerOptions.anchor(0.5f, 0.5f);
            destinationMarker = googleMap.addMarker(markerOptions);
            // Opens the title bubble at once, so the fleet or vehicle label shows without a tap.
            destinationMarker.showInfoWindow();

            // 地圖跟隨汽車動畫
            SharedPreferences preferences = getSharedPreferences("GoogleMap", MODE_PRIVATE);
            // The same "zoom" key that onCameraMove writes, so the user's last zoom is kept on
            // every redraw; default 15.
            float zoomLevel = preferences.getFloat("zoom", 15.0f);

            com.google.android.gms.maps.model.CameraPosition.Builder cameraPositionBuilder = new com.google.android.gms.maps.model.CameraPosition.Builder();
            cameraPositionBuilder.target(carLocation);
            cameraPositionBuilder.zoom(zoomLevel);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build());
            // Animates the camera onto the car each time a reply is drawn.
            googleMap.animateCamera(cameraUpdate);

            appointTimeText.setText(appointTime);
            vehicleIdText.setText(vehicleNumber);
            String displayCarInfo = carBrand + " " + carModel;
            // trim drops the joining space when brand or model is missing, e.g. "" and "X" give "
            // X" and then "X".
            carModelText.setText(displayCarInfo.trim());

            // Adds 約 unless the text already starts with 0 or 約: "5" becomes "約5", "約5" and "0"
            // stay as they are, and "" becomes "約".
            if (!(expectedMinutes.startsWith("0") || expectedMinutes.startsWith("約"))) {
                expectedMinutes = "約" + expectedMinutes;
            }
            expectedMinutesText.setText(expectedMinutes);
            statusText.setText(currentStatus);
            fleetText.setText(fleetNumber);
            callNoText.setText(orderNumber);
            driverInfoPanel.setVisibility(View.VISIBLE);
            detailsDivider.setVisibility(View.VISIBLE);

            // Cancelling is offered while the status has neither 到達 nor 載客.
            if (currentStatus.indexOf("到達") == -1 && currentStatus.indexOf("載客") == -1) {
                cancelCallButton.setVisibility(View.VISIBLE);
                cancelCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ClickFeedbackTask(view).start();
                        // The listener is passed for the first button, "確定取消"; "繼續等待" only closes
                        // the dialog.
                        showConfirmDialog(R.drawable.dialog_icon_question, "確定取消叫車?", "", "確定取消", "繼續等待", new TagClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                super.onClick(clickedView);
                                // Uses the same ^-separated key=value form that parseResponse
                                // reads; the reply comes back as Act=JobCancel and is handled
                                // there.
                                String cancelQuery = "%Act=JobCancel^JobID=" + cancelJobId + "$";
                                new RequestTask(context, cancelQuery, "請稍後", "訂單取消中...").start();
                            }
                        }, null);
                    }
                });
            } else {
                // Arrived or carrying: the driver panel and route line are hidden; cancelling
                // stays available only when the status contains 到達, and with 載客 alone the button
                // stays hidden, since parseResponse hides it before each redraw.
                driverInfoPanel.setVisibility(View.GONE);
                routePolyline.remove();
                if (currentStatus.indexOf("到達") != -1) {
                    cancelCallButton.setVisibility(View.VISIBLE);
                    cancelCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ClickFeedbackTask(view).start();
                            showConfirmDialog(R.drawable.dialog_icon_question, "確定取消叫車?", "", "確定取消", "繼續等待", new TagClickListener() {
                                @Override
                                public void onClick(View clickedView) {
                                    super.onClick(clickedView);
                                    String cancelQuery = "%Act=JobCancel^JobID=" + cancelJobId + "$";
                                    new RequestTask(context, cancelQuery, "請稍後", "訂單取消中...").start();
                                }
                            }, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Decodes one server message and returns a bundle whose "isBreak" flag is true when the reply
     * type matched cutSequenceList, or when no type was requested and the reply type is one this
     * screen accepts; it is false after any exception.
     */
    @Override
    public Bundle parseResponse(String rawMessage, String cutSequenceList, String jobId, boolean isFirstPart) {

        String messageType = "";
        String resultCode = "";
        String reason = "";
        String currentJobId = "";
        String recordCount = "";
        List<?> dataList = new ArrayList<Object>();

        NetworkService.log("ActKey", cutSequenceList);

        Bundle returnBundle = new Bundle();

        try {
            // Each part has startMarker removed (as a regex, through replaceAll) and is then
            // AES-decrypted with AesCipher before its fields are read.
            String[] parts = rawMessage.split(recordSeparator);
            for (String part : parts) {

                // Checked at the start of each part against the Act read from earlier parts, so
                // parts after the requested reply are left unread.
                if (!cutSequenceList.equals("")) {
                    if (messageType.equals(cutSequenceList)) {
                        break;
                    }
                }

                part = part.replaceAll(startMarker, "");
                part = AesCipher.decrypt(part, null);
                NetworkService.log("Read", part);

                // Fields are separated by ^ and split at the first '=', so a value may itself
                // contain '='; e.g. "Act=CarLocation^Rows=1^JobList=..." gives three fields.
                String[] values = part.split("\\^");
                for (String value : values) {

                    int equalSignIndex = value.indexOf("=");
                    if (equalSignIndex != -1) {

                        String[] temp = { value.substring(0, equalSignIndex), value.substring(equalSignIndex + 1) };
                        if (temp[0].equals("Act")) {
                            messageType = temp[1];
                        } else if (temp[0].equals("Result")) {
                            resultCode = temp[1];
                        } else if (temp[0].equals("Reason")) {
                            reason = temp[1];
                        } else if (temp[0].equals("Fleet")) {
                            // 不需處理
                        } else if (temp[0].equals("CallNo")) {
                        } else if (temp[0].equals("VehicleID")) {
                        } else if (temp[0].equals("JobID")) {
                            currentJobId = temp[1];
                        } else if (temp[0].equals("IsReserve")) {
                            // 不需處理
                        } else if (temp[0].equals("Rows")) {
                            recordCount = temp[1];
                        } else if (temp[0].equals("AppointDT")) {
                            // 不需處理
                        } else if (temp[0].equals("RspExpectMins")) {
                        } else if (temp[0].equals("PnrName")) {
                        } else if (temp[0].equals("PnrTitle")) {
                        } else if (temp[0].equals("PnrCompany")) {
                        } else if (temp[0].equals("Email")) {
                        }

                        else if (temp[0].equals("JobList")) {
                            // Rows must come before JobList in the message; if it is still empty,
                            // parseInt throws and the catch block returns isBreak false.
                            if (Integer.parseInt(recordCount) >= 1) {
                                // Records are split by '*', fields by '|' and key from value by
                                // '`'; "JobID`A1|Lat`25.0*JobID`A2" gives two bundles.
                                String[] recordArray = temp[1].split("[*]");
                                for (String record : recordArray) {
                                    Bundle bundle = new Bundle();
                                    String[] fieldArray = record.split("[|]");
                                    for (String field : fieldArray) {
                                        String[] keyValueArray = field.split("\\`");
                                        // keyValueArray[0] 是 Key
                                        // keyValueArray[1] 是 Value
                                        if (keyValueArray.length >= 2) {
                                            bundle.putString(keyValueArray[0], keyValueArray[1]);
                                        }
                                    }
                                    ((List<Bundle>) dataList).add(bundle);
                                }
                            }
                        } else if (temp[0].equals("BlackList") || temp[0].equals("RecordList") || temp[0].equals("Shuttle") || temp[0].equals("ShuttleService") || temp[0].equals("ShuttleSpecialNotice") || temp[0].equals("MTPInfoList") || temp[0].equals("CarColor") || temp[0].equals("CarModel") || temp[0].equals("CarBrand") || temp[0].equals("Driver1PicURL") || temp[0].equals("CarPicURL") || temp[0].equals("License1PicURL")) {
                            // 不需解開的模組
                        }
                    }
                }
            }

            // Recomputed after the loop from the last Act seen; the branches below can still set
            // it to false.
            boolean isBreak = messageType.equals(cutSequenceList);
            if (cutSequenceList.equals("") || isBreak) {

                // Dispatch, GetAllMyOrders and AllCarLocation replies are ignored here, and
                // isBreak stays as computed.
                if (!messageType.equals("Dispatch") &&
                        !messageType.equals("GetAllMyOrders") &&
                        !messageType.equals("AllCarLocation")) {

                    if (messageType.equals("CarLocation")) {
                        final List<?> carDataList;
                        // SipStatusSync is applied only while sipStatus is still unknown and the
                        // reply has rows; otherwise the rows are used as parsed.
                        if (dataList.size() > 0 && sipStatus.equals("")) {
                            carDataList = new SipStatusSync(context).syncSipStatus(dataList);
                        } else {
                            carDataList = dataList;
                        }
                        // The view changes are posted with runOnUiThread, and they use the final
                        // list captured above.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hidden before each redraw; showCarLocation shows it again only
                                // for statuses where cancelling is allowed.
                                cancelCallButton.setVisibility(View.GONE);
                                if (carDataList.size() > 0) {
                                    showCarLocation((Bundle) carDataList.get(0));
                                } else {
                                    // With no car rows, polling stops and the screen closes when
                                    // the warning is confirmed.
                                    if (locationPoller != null) {
                                        locationPoller.stopPolling();
                                        locationPoller = null;
                                    }
                                    showConfirmDialog(R.drawable.dialog_icon_warning, "", "查無車輛位置", "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            super.onClick(view);
                                            finish();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // These reply types leave isBreak unchanged; JobCancel is handled below,
                        // JobScore also keeps isBreak, and any other type sets it to false.
                        if (!messageType.equals("ChangePassword")) {
                            if (!messageType.equals("ChangePnrData")) {
                                if (!messageType.equals("GetPnrData")) {
                                    if (!messageType.equals("GetMyBlackList")) {
                                        if (!messageType.equals("SetMyBlackList")) {
                                            if (!messageType.equals("RemoveMyBlackList")) {
                                                if (!messageType.equals("GetHistoryLocus")) {
                                                    if (!messageType.equals("RemoveHistoryLocus")) {
                                                        if (messageType.equals("JobCancel")) {
                                                            // Result "0" means success: polling stops, the local
                                                            // row is set to 訂單取消 using the JobID from the reply,
                                                            // and the screen closes once the message is
                                                            // confirmed.
                                                            if (resultCode.equals("0")) {
                                                                if (locationPoller != null) {
                                                                    locationPoller.stopPolling();
                                                                    locationPoller = null;
                                                                }
                                                                String table = "CallHistory" + fleetCode;
                                                                String updateQuery = "UPDATE " + table +
                                                                        " SET CurrStatus = '訂單取消'" +
                                                                        " WHERE JobID = '" + escapeSql(currentJobId) + "'";
                                                                DatabaseHelper.execute(context, updateQuery);
                                                                DatabaseHelper.close();
                                                                showMessage(R.drawable.dialog_icon_success, "",
                                                                        reason.equals("") ? "車輛取消成功。" : reason,
                                                                        new TagClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                super.onClick(view);
                                                                                finish();
                                                                            }
                                                                        });
                                                            } else {
                                                                // Shows the server's Reason when it has one, or a
                                                                // default failure text.
                                                                showMessage(reason.equals("") ? "車輛取消失敗。" : reason);
                                                            }
                                                        } else if (!messageType.equals("JobScore")) {
                                                            isBreak = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            returnBundle.putBoolean("isBreak", isBreak);
            return returnBundle;

        } catch (Exception e) {
            // Any failure while splitting, decrypting or parsing gives isBreak false.
            NetworkService.log("Ex", e.getMessage());
            if (returnBundle.containsKey("isBreak")) {
                returnBundle.remove("isBreak");
            }
            returnBundle.putBoolean("isBreak", false);
            return returnBundle;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitycarlocation);
        // initActivity comes from BaseActivity and is called before any view lookups.
        initActivity();

        appointTimeText = (TextView) findViewById(R.id.carLocation_appointTime);
        pickupAddressText = (TextView) findViewById(R.id.carLocation_pickupSpot_textView);
        destinationText = (TextView) findViewById(R.id.carLocation_targetpoint_textView);
        detailsDivider = (View) findViewById(R.id.carLocation_divider);
        vehicleIdText = (TextView) findViewById(R.id.carLocation_vehicleID);
        carModelText = (TextView) findViewById(R.id.carLocation_carModelName);
        driverInfoPanel = (LinearLayout) findViewById(R.id.carLocation_carInfo_layout);
        expectedMinutesText = (TextView) findViewById(R.id.carLocation_expectMins);
        statusText = (TextView) findViewById(R.id.carLocation_carStatus);
        cancelCallButton = (TextView) findViewById(R.id.carLocation_cancel_btn);
        fleetLabelText = (TextView) findViewById(R.id.carLocation_fleet_label);
        fleetText = (TextView) findViewById(R.id.carLocation_fleet);
        callNoText = (TextView) findViewById(R.id.carLocation_carno);
        phoneCallButton = (TextView) findViewById(R.id.carLocation_call_btn);
        onlineCallText = (TextView) findViewById(R.id.carLocation_onlineTalk_btn);
        extraInfoText = (TextView) findViewById(R.id.carLocation_combine_address_textView);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then showCarLocation skips every reply.
        mapFragment.getMapAsync(this);

        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            if (intentExtras.containsKey("JobID")) {
                jobId = intentExtras.getString("JobID");
            }
            if (intentExtras.containsKey("AppointDT")) {
                String appointDateTime = intentExtras.getString("AppointDT");
                appointTimeText.setText(appointDateTime);
            }
        } else {
            finish();
        }

        // showFleet 1 shows the fleet next to the call number under a combined label; any other
        // value shows the call number only.
        if (NetworkService.showFleet == 1) {
            fleetLabelText.setText("車隊 / 隊編");
            fleetText.setVisibility(View.VISIBLE);
        } else {
            fleetLabelText.setText("隊編");
            fleetText.setVisibility(View.GONE);
        }

        pickupAddressText.setText("");
        destinationText.setText("");

        extraInfoText.setVisibility(View.GONE);

        if (locationPoller != null) {
            locationPoller.stopPolling();
            locationPoller = null;
        }
        // The poller is created for this jobId; it is suspended in onPause, resumed in onResume
        // and stopped in onDestroy, after a successful cancel, or when a reply has no car.
        locationPoller = new LocationPoller(CarLocationActivity.this, jobId);
        locationPoller.start();

        IntentFilter filter = new IntentFilter();
        // The four actions carry the package name as prefix, so they match only this app's action
        // names.
        filter.addAction(getPackageName() + ".ReachDst");
        filter.addAction(getPackageName() + ".DriverCancel");
        filter.addAction(getPackageName() + ".CenterCancel");
        filter.addAction(getPackageName() + ".PassengerCancel");
        // API 33 added the flag argument; RECEIVER_NOT_EXPORTED lets only broadcasts from this app
        // reach the receiver, and older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(jobEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(jobEventReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops polling so no reply tries to update this screen once it is gone.
        if (locationPoller != null) {
            locationPoller.stopPolling();
            locationPoller = null;
        }

        try {
            if (jobEventReceiver != null) {
                // unregisterReceiver throws when the receiver is not registered; that exception is
                // caught and ignored so super.onDestroy still runs.
                unregisterReceiver(jobEventReceiver);
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        NetworkService.log("onMapReady", "start");
        // Storing the map is what lets showCarLocation draw on later replies.
        googleMap = map;

        // Google Map 設定
        SharedPreferences preferences = getSharedPreferences("GoogleMap", MODE_PRIVATE);
        float zoomLevel = preferences.getFloat("zoom", 15.0f);

        // 預設位置
        currentLatLng = new LatLng(25.041568, 121.544030);

        // lastKnownLocation comes from BaseActivity and may return null, in which case the fixed
        // start point is kept.
        Location lastLocation = lastKnownLocation();
        if (lastLocation != null) {
            currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        // moveCamera jumps to the start point without animation, at the saved zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        // Rotation and tilt gestures are off, so the map stays flat and north-up.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMapToolbarEnabled(false);

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker clickedMarker) {
                // Returning false keeps the map's default marker tap behaviour, which centres on
                // the marker and opens its info window.
                return false;
            }
        });

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Saves the zoom on every camera move with commit, which writes at once;
                // showCarLocation and onMapReady read it back.
                SharedPreferences prefs = getSharedPreferences("GoogleMap", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("zoom", googleMap.getCameraPosition().zoom);
                editor.commit();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationPoller != null) {
            // Pausing leaves the poller alive but suspended; onResume lifts the suspension.
            locationPoller.setSuspended(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationPoller != null) {
            locationPoller.setSuspended(false);
        }
    }

    /**
     * Closes the screen only when the broadcast's JobID equals a non-empty jobId, so events for
     * other jobs are ignored.
     */
    private BroadcastReceiver jobEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals(getPackageName() + ".ReachDst") ||
                    intentAction.equals(getPackageName() + ".DriverCancel") ||
                    intentAction.equals(getPackageName() + ".CenterCancel") ||
                    intentAction.equals(getPackageName() + ".PassengerCancel")) {

                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("JobID")) {
                    // jobId can be replaced by the safety message button, so the match uses its
                    // current value.
                    if (jobId.length() > 0 && jobId.equals(extras.getString("JobID"))) {
                        finish();
                    }
                }
            }
        }
    };
}
