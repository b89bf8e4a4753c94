package com.zalvenor.calltaxi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.adapter.VehicleListAdapter;
import app.address.DatabaseUtil;
import app.taxi.net.SocketClientThread;
import app.util.AesCipher;
import app.util.AlertDialogHelper;
import app.util.ForbiddenCharWatcher;
import app.util.Place;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Every screen's base: the dispatch connection of a screen (RequestTask sends a command and hands
 * the replies to the screen's parseResponse until it says isBreak), the dialogs and the progress
 * dialog (safe to call from worker threads), the exit broadcast that closes every screen, and the
 * small helpers the screens share.
 */
public class BaseActivity extends FragmentActivity {
    /** Starts a frame of the dispatch protocol (STX). */
    public static final String startMarker = "\u0002";
    /** Ends a frame of the dispatch protocol (EOT); replies are split on it. */
    public static final String recordSeparator = "\u0004";
    /** Separates fleets in the fleet preferences. */
    public static final String fleetSeparator = ",";
    static final int REQUEST_TIMEOUT_MILLIS = 30000;
    static final int CONNECT_TIMEOUT_MILLIS = 5000;

    public BaseActivity context;
    public BaseActivity activity;
    public Handler handler = new Handler(Looper.getMainLooper());
    public String exitAction = "";
    public String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};
    public int permissionRequestCode = 9001;
    public int registerRequestCode = 9002;
    public int requestCode = 9003;
    public int activityRequestCode = 9004;
    public int cameraRequestCode = 9005;
    public int historyRequestCode = 9006;
    public int payReasonRequestCode = 9007;
    public int qrScanRequestCode = 9008;
    public int screenWidth;
    public int screenHeight;
    public AlertDialogHelper promptDialog;
    /** Broadcast when the calendar mode is saved (SystemSetupActivity): full-screen or simple. */
    public static final String actionFullScreen = "com.zalvenor.calltaxi.FULL_SCREEN";
    public static final String actionSimpleCalendar = "com.zalvenor.calltaxi.SIMPLE_CALENDAR";
    /** The screen's drawer: the DrawerLayout with id drawer_layout that initActivity finds (null when the screen has none). */
    public DrawerLayout drawerLayout;
    /** The width and height of the small pictures in the screens' dialogs (a car's and its driver's photos). */
    public int layoutParms = ViewGroup.LayoutParams.WRAP_CONTENT;
    /** The colour of a choice that the screen requires (the shuttle's reservation). */
    public int highlightColor = 0xFFD32F2F;
    /** The screen's header (the layout's view with id header, which initActivity finds), holding its title header_text; null when it has none. */
    public View headerView;
    ProgressDialog progressDialog;

    final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        promptDialog = new AlertDialogHelper(this);
        exitAction = getPackageName() + ".EXIT";
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        IntentFilter filter = new IntentFilter(exitAction);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(exitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(exitReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    /** Common set-up of a screen, after its content view is set: the keyboard stays hidden, the drawer and the header (if any) are found. */
    public void initActivity() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View drawer = findViewById(R.id.drawer_layout);
        if (drawer instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) drawer;
        }
        headerView = findViewById(R.id.header);
    }

    // ---- the dispatch connection ----

    /**
     * The screen's hook for the replies to a command: reply holds the frames read so far, act is the
     * Act that was sent and request the command itself. It returns a Bundle whose "isBreak" is true
     * once the reply to act has been handled. The base one only looks for that reply.
     */
    public Bundle parseResponse(String reply, String act, String request, boolean flag) {
        closeWaitDialog(request);
        Bundle bundle = new Bundle();
        for (String frame : reply.split(recordSeparator)) {
            Bundle fields = parseBundle(AesCipher.decrypt(frame.replaceAll(startMarker, ""), null));
            if (act.equals(fields.getString("Act", ""))) {
                bundle.putAll(fields);
                bundle.putBoolean("isBreak", true);
            }
        }
        return bundle;
    }

    /** Called first by a screen's hook with the command that it answers: the wait is over. */
    public void closeWaitDialog(String request) {
        dismissProgressDialog();
    }

    /** `%Key=Value^Key=Value$` (or the same without % and $) as a Bundle of strings. */
    public static Bundle parseBundle(String text) {
        Bundle bundle = new Bundle();
        if (text == null) {
            return bundle;
        }
        String body = text;
        if (body.startsWith("%")) body = body.substring(1);
        if (body.endsWith("$")) body = body.substring(0, body.length() - 1);
        for (String pair : body.split("\\^")) {
            int idx = pair.indexOf("=");
            if (idx != -1) {
                bundle.putString(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        return bundle;
    }

    /** Sends a command to the dispatch server and hands its replies to parseResponse. */
    public class RequestTask extends Thread {
        final Context taskContext;
        final String request;
        final String title;
        final String message;

        public RequestTask(Context context, String request) {
            this(context, request, "", "");
        }

        public RequestTask(Context context, String request, String title, String message) {
            this.taskContext = context;
            this.request = request;
            this.title = title == null ? "" : title;
            this.message = message == null ? "" : message;
        }

        @Override
        public void run() {
            if (!title.equals("") || !message.equals("")) {
                showProgressDialog(title, message);
            }
            String act = parseBundle(request).getString("Act", "");
            boolean answered = exchange(request, act);
            dismissProgressDialog();
            if (!answered) {
                showMessage("無法連線到伺服器，請稍後再試。");
            }
        }
    }

    /** Sends a command without waiting on the screen (LocationPoller's polls, first the first of them); the reply goes to parseResponse. */
    public void sendRequest(final String request, final boolean first) {
        new Thread() {
            @Override
            public void run() {
                exchange(request, parseBundle(request).getString("Act", ""));
            }
        }.start();
    }

    /** One command and its replies; true once the screen's hook took the reply. */
    boolean exchange(String request, String act) {
        for (String host : NetworkService.ipList2.split(";")) {
            if (host.trim().equals("")) {
                continue;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host.trim(), NetworkService.port2), CONNECT_TIMEOUT_MILLIS);
                socket.setSoTimeout(REQUEST_TIMEOUT_MILLIS);
                OutputStream out = socket.getOutputStream();
                out.write(SocketClientThread.frame(request));
                out.flush();
                NetworkService.log("Send", request);
                return readReplies(socket.getInputStream(), request, act);
            } catch (SocketTimeoutException e) {
                NetworkService.log("Request timeout", request);
                return false;
            } catch (IOException e) {
                NetworkService.log("Request " + host, e.getMessage());
            }
        }
        return false;
    }

    boolean readReplies(InputStream in, String request, String act) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            read.write(buf, 0, len);
            String text = new String(read.toByteArray(), StandardCharsets.UTF_8);
            int end = text.lastIndexOf(recordSeparator);
            if (end == -1) {
                continue;
            }
            Bundle bundle = parseResponse(text.substring(0, end + 1), act, request, false);
            if (bundle != null && bundle.getBoolean("isBreak", false)) {
                return true;
            }
        }
        return false;
    }

    // ---- dialogs (callable from any thread) ----

    /** The dialog engine: icon, title, message, left and right button texts and their listeners. */
    public void showConfirmDialog(final int icon, final String title, final String message, final String leftText,
                                  final String rightText, final View.OnClickListener leftListener,
                                  final View.OnClickListener rightListener) {
        showTaggedDialog(icon, title, message, leftText, rightText, leftListener, rightListener, false, "");
    }

    /**
     * The same, with AlertDialogHelper's disableDismiss, and a tag (SipActivity: the job id) that the
     * dialog keeps while it is open. A screen may have dropped its dialog helper: it is made again.
     */
    public void showTaggedDialog(final int icon, final String title, final String message, final String leftText,
                                 final String rightText, final View.OnClickListener leftListener,
                                 final View.OnClickListener rightListener, final boolean disableDismiss,
                                 final String tag) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (promptDialog == null) {
                    promptDialog = new AlertDialogHelper(BaseActivity.this);
                }
                promptDialog.showDialog(icon, title, message, leftText, rightText, leftListener, rightListener, disableDismiss);
                promptDialog.address = tag == null ? "" : tag;
            }
        });
    }

    /** A message with one button that closes it (and runs listener, when given). */
    public void showMessage(int icon, String title, String message, View.OnClickListener listener) {
        showConfirmDialog(icon, title, message, "", "確定", null, listener);
    }

    public void showMessage(int icon, String message) {
        showMessage(icon, "", message, null);
    }

    public void showMessage(String title, String message, View.OnClickListener listener) {
        showMessage(R.drawable.dialog_icon_warning, title, message, listener);
    }

    public void showMessage(String message) {
        showMessage(R.drawable.dialog_icon_warning, "", message, null);
    }

    public void showProgressDialog(final String title, final String message) {
        runOnUiThread(new ProgressDialogRunnable(this, title, message));
    }

    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /** Shows the progress dialog; post it to the main thread. */
    public class ProgressDialogRunnable implements Runnable {
        final Context dialogContext;
        final String title;
        final String message;

        public ProgressDialogRunnable(Context context, String title, String message) {
            this.dialogContext = context;
            this.title = title;
            this.message = message;
        }

        public void run() {
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(dialogContext, title, message, true, false);
        }
    }

    /** The fleets of the login reply, each with its phone and area. */
    public void showFleetDialog() {
        ListView list = new ListView(this);
        VehicleListAdapter adapter = new VehicleListAdapter(this, NetworkService.fleetInfoList);
        adapter.setShowCallButton(true);
        list.setAdapter(adapter);
        new AlertDialog.Builder(this).setTitle("車隊列表").setView(list).setPositiveButton("確定", null).show();
    }

    // ---- navigation and permissions ----

    public void openActivity(Intent intent, int code) {
        if (code > 0) {
            startActivityForResult(intent, code);
        } else {
            startActivity(intent);
        }
    }

    public void requestAppPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        requestPermissions(missing.toArray(new String[0]), permissionRequestCode);
    }

    public void CloseSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Saves a picture from url as name under the app's files folder subDir (where the screens read it), unless it is there. */
    public void downloadPicture(final String subDir, final String name, final String url) {
        new Thread() {
            @Override
            public void run() {
                File dir = new File(getExternalFilesDir(null), subDir);
                File file = new File(dir, name);
                if (file.exists() || (!dir.mkdirs() && !dir.isDirectory())) {
                    return;
                }
                byte[] picture = decodeImage(url);
                if (picture == null) {
                    return;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(picture);
                } catch (IOException e) {
                    file.delete();
                    NetworkService.log("Download " + name, e.getMessage());
                }
            }
        }.start();
    }

    /** Whether the calendar shows full-screen ("ScreenMode" of the preferences "SystemSetup"). */
    public boolean isFullScreenMode() {
        return getSharedPreferences("SystemSetup", MODE_PRIVATE).getBoolean("ScreenMode", false);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A picture's bytes as a drawable, scaled to width x height (-1: its own size); null if unreadable. */
    public Drawable loadDrawable(byte[] data, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    /** Opens the QR scanner; the scanned text comes back to onActivityResult as "QRScanResult". */
    public void startQrScan() {
        openActivity(new Intent(this, QRCodeScanActivity.class), qrScanRequestCode);
    }

    /** A permission that the screen needs was refused: say so, and where it can be granted. */
    public void onPermissionDenied() {
        showMessage("權限不足", "未取得所需權限，無法使用此功能。請至系統設定允許本程式的權限後再試。", null);
    }

    /** Shows the soft keyboard for view (null: none). */
    public void ShowSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Where the device was last found (GPS, else network), or null when unknown or not allowed. */
    public Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /** The job's line of a shared message: the server's car location page of the job, or "" when it gave none. */
    public String getJobMessage(String jobId) {
        if (NetworkService.appCarLocationUrl.equals("") || jobId == null || jobId.equals("")) {
            return "";
        }
        return "車輛位置 : " + NetworkService.appCarLocationUrl + (NetworkService.appCarLocationUrl.contains("?") ? "&" : "?") + "JobID=" + jobId;
    }

    /**
     * The rating of a ride (stars and a comment) in a dialog: "rate later" marks the last job's score
     * -1; sending marks its score and sends JobScore, whose reply goes to the screen's parseResponse.
     * The notification of the ride (notificationId, -1 for none) is removed either way.
     */
    public void showScore(final String fleet, final String callNo, final String jobId, final String appointDT, final int notificationId) {
        View view = getLayoutInflater().inflate(R.layout.activity_score, null);
        final EditText commentEdit = view.findViewById(R.id.Comment);
        final RatingBar ratingBar = view.findViewById(R.id.Rate);
        commentEdit.addTextChangedListener(new ForbiddenCharWatcher(this, commentEdit));
        ((TextView) view.findViewById(R.id.InfoText)).setText("請幫 " + fleet + " 司機 " + callNo + " 評分");
        ratingBar.setNumStars(5);
        ratingBar.setRating(5);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        Button laterButton = view.findViewById(R.id.Ok);
        laterButton.setText(getString(R.string.txt_later_score));
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveScore(jobId, "-1", notificationId);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (jobId.equals("")) {
                    return;
                }
                String score = String.valueOf((int) Math.max(1, ratingBar.getRating()));
                saveScore(jobId, score, notificationId);
                new RequestTask(context, "%Act=JobScore^Fleet=" + fleet + "^JobID=" + jobId + "^Score=" + score
                        + "^Comment=" + commentEdit.getText().toString() + "$", "請稍後", "評分送出中...").start();
            }
        });
        dialog.show();
    }

    private void saveScore(String jobId, String score, int notificationId) {
        SharedPreferences lastJob = getSharedPreferences("LastJob", MODE_PRIVATE);
        if (lastJob.getString("JobID", "").equals(jobId)) {
            lastJob.edit().putString("Score", score).apply();
        }
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    /** Closes the progress dialog, for a screen to post. */
    public final Runnable dismissProgressRunnable = this::dismissProgressDialog;

    /** A drawable redrawn at width x height; null for none. */
    public Drawable scaleDrawable(Drawable drawable, int width, int height) {
        if (drawable == null || width <= 0 || height <= 0) {
            return drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /** The bytes of the picture at url (a worker thread's call), or null when it cannot be read. */
    public byte[] decodeImage(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            NetworkService.log("Picture " + url, e.getMessage());
            return null;
        }
    }

    /**
     * Opens the chat and calls of a job with its driver (SipActivity): reason is shown there; autoCall
     * asks the chat server, once logged in, to set up the driver's call (ActionBy System, Cmd SipCall),
     * as LinphoneService.forwardToSipActivity does for a pushed call.
     */
    public void startSipCall(String jobId, String reason, boolean autoCall) {
        Intent intent = new Intent(this, SipActivity.class);
        if (autoCall) {
            intent.putExtra("ActionBy", "System");
            intent.putExtra("Cmd", "SipCall");
        }
        intent.putExtra("Reason", reason);
        intent.putExtra("JobID", jobId);
        openActivity(intent, 0);
    }

    /** The passenger's places (the MyAddress table of DatabaseUtil), oldest first. */
    public List<Place> getAddressList() {
        List<Place> list = new ArrayList<>();
        DatabaseUtil.executeSql(this, DatabaseUtil.createAddressTableSql);
        Cursor cursor = DatabaseUtil.query(this, "SELECT ID, Title, Address, LatLng, AddressMemo FROM MyAddress ORDER BY ID");
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            try {
                list.add(new Place(readColumn(cursor, "ID", 0) + "\t" + readColumn(cursor, "Title", 1) + "\t"
                        + readColumn(cursor, "Address", 2) + "\t" + readColumn(cursor, "LatLng", 3) + "\t" + readColumn(cursor, "AddressMemo", 4)));
            } catch (RuntimeException e) {
                NetworkService.log("MyAddress", e.getMessage());
            }
        }
        cursor.close();
        return list;
    }

    /** The running call (the JobID of the preference RunningJob), "" when there is none. */
    public String getActiveCallNo() {
        return getSharedPreferences("RunningJob", MODE_PRIVATE).getString("JobID", "");
    }

    // ---- database helpers ----

    /** A column's value as text ("" for null), by name, else by index. */
    public static String readColumn(Cursor cursor, String name, int index) {
        int idx = cursor.getColumnIndex(name);
        String value = cursor.getString(idx != -1 ? idx : index);
        return value == null ? "" : value;
    }

    /** The first column of every row of a query. */
    public static List<String> queryStrings(SQLiteDatabase db, String sql) {
        List<String> list = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }
}
