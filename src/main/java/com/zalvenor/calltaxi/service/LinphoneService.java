/*
 * Keeps a SIP client (a Linphone Core) and a TCP link to a gateway alive for call and chat
 * features. The core is created once by startCore and driven by a 20 ms timer that posts iterate
 * onto the main-thread handler. A SocketClient thread connects, logs in, sends heartbeats and
 * reads encrypted JSON frames marked by bytes 2 and 3, which handleIncomingMessage splits,
 * decrypts and dispatches by ActCmd to SIP actions or to SipActivity and MapsActivity handlers.
 * Core listener callbacks report call and registration states back over the socket. State shared
 * with activities includes pendingExtras (JobID, ActionBy, Cmd), currentJobId and the static
 * instance, set in onCreate and cleared in releaseResources.
 */
package com.zalvenor.calltaxi.service;

import app.taxi.net.ServiceCompatBase;
import app.util.ByteBuilder;
import app.util.LegacyAesCipher;
import app.util.MessageCodes;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.activity.SipActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AccountCreator;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.LogCollectionState;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.tools.Log;
import org.linphone.mediastream.Version;

/**
 * Service whose one live object is published through the static instance field, so the static
 * accessors below only answer between onCreate and releaseResources.
 */
public class LinphoneService extends ServiceCompatBase {

    /**
     * Set in onCreate and cleared in releaseResources; socket threads look the service up through
     * getInstance before dispatching, so frames arriving after release are dropped.
     */
    private static LinphoneService instance;

    /**
     * Sent as APPType at login and as ActionBy on chat messages; the Login handler only replays a
     * pending SipCall when ActionBy differs from this value.
     */
    public static String appType = "CallTaxi";
    /**
     * Created in onCreate on the thread that runs it, the main looper, so every Runnable posted
     * here (core iteration, alert repeats, SIP account changes, SipActivity forwarding) runs on
     * that thread.
     */
    private Handler handler = null;
    /**
     * Fires every 20 ms only to post core.iterate onto handler; cancelled and nulled in
     * releaseResources.
     */
    private Timer scheduler = null;
    private Core core = null;
    private CoreListenerStub coreListener = null;

    /**
     * Bundle shared with activity code holding JobID, ActionBy and Cmd; read on successful login
     * and by sendSipCallWithJob and sendChatMessage, which send nothing while it is null.
     */
    public Bundle pendingExtras = null;


    /**
     * Guards startCore so that repeated startSocketClient calls reuse the single core instead of
     * building a second one.
     */
    boolean started;
    /**
     * When true, startCore turns off the core's own ring and startIncomingAlert plays the first
     * system ringtone instead.
     */
    boolean useRingtone;

    SocketClient socketClient = null;
    /**
     * Set true on IncomingReceived; startIncomingAlert only reschedules itself while this holds,
     * so clearing it ends the 3 s alert loop.
     */
    boolean incomingCallActive;
    /**
     * Cancelled only in releaseResources, while connectedNotificationId below is cancelled on
     * Connected, End and Released call states.
     */
    int callNotificationId = 9001;
    NotificationManager notificationManager = null;
    int connectedNotificationId = 1003;
    BroadcastReceiver callActionReceiver = null;
    WindowManager windowManager = null;
    TextView statusTextView = null;
    /**
     * Defaults replaced by the HeartBeat, ClientCallingTimeoutSec and ClientTalkingTimeoutSec
     * fields of a successful Login reply; HeartBeatThread rereads heartBeatSec before each sleep.
     */
    public int heartBeatSec = 15;
    public int clientCallingTimeoutSec = 15;
    public int clientTalkingTimeoutSec = 300;

    /**
     * Runs once per 3 s while a call rings: the pattern waits 100 ms then gives three 800 ms
     * pulses with 100 ms gaps, 2700 ms in all, so it ends before the next repost at 3000 ms; -1
     * means the pattern does not repeat by itself.
     */
    private void startIncomingAlert() {
        if (incomingCallActive) {
            Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(new long[]{100, 800, 100, 800, 100, 800}, -1);
            // The delayed repost rechecks incomingCallActive, so a pending repost after
            // stopIncomingAlert does nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startIncomingAlert();
                }
            }, 3000);

            // Only the first entry of the HashMap iteration is played, and HashMap order follows
            // hashing rather than titles; playRingtone ignores calls while one is held, so the 3 s
            // repeats do not restart it.
            if (useRingtone) {
                Map ringMap = getRingtoneMap(LinphoneService.this, RingtoneManager.TYPE_RINGTONE);
                for (Iterator iter = ringMap.keySet().iterator(); iter.hasNext(); ) {

                    String key = (String) iter.next();
                    String ringfile = (String) ringMap.get(key);
                    playRingtone(LinphoneService.this, ringfile, true);
                    break;
                }
            }
        }
    }

    /**
     * Cancels vibration, clears the flag that keeps startIncomingAlert reposting, and releases the
     * shared ringtone so the next incoming call can start a fresh one.
     */
    private void stopIncomingAlert() {
        Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
        incomingCallActive = false;
        stopRingtone();
    }

    /**
     * Looks the manager up directly instead of using the notificationManager field, which is never
     * assigned in this class; any failure is swallowed.
     */
    private void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(connectedNotificationId);
        } catch (Exception e) {

        }
    }

    /**
     * Static, so it outlives a single service object; null means nothing is playing and lets
     * playRingtone create a new one.
     */
    static Ringtone ringtone;

    /**
     * No-op while a ringtone is already held; setLooping exists only from API 28 (P), so on older
     * devices the sound plays once regardless of loop.
     */
    public static void playRingtone(Context context, String file, boolean loop) {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, Uri.parse(file));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(loop);
            }
            ringtone.play();
        }
    }

    /**
     * Clearing the reference is what lets the next playRingtone call create and start a new
     * ringtone.
     */
    public static void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Plays the bundled raw sound once; a non-null mediaPlayer makes later calls return without
     * playing.
     */
    public static void playSound(Context context) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.incominsound); //select music file
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        }
    }

    static MediaPlayer mediaPlayer;

    public static Map getRingtoneMap(Context context, int type) {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(type);

        Cursor cursor = manager.getCursor();

        Map ringMap = new HashMap();

        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(1);
            String ringtoneID = cursor.getString(0);
            String ringtoneURI = cursor.getString(2);
            ringMap.put(notificationTitle, ringtoneURI + "/" + ringtoneID);
        }
        return ringMap;
    }

    /**
     * Tears down in dependency order: detach the listener before stopping the core so no callback
     * reaches a half-released service, then drop the core, timer, instance, broadcast receiver,
     * socket client and notification; each core and timer step swallows its own failure so later
     * steps still run.
     */
    private void releaseResources() {
        try {
            if (core != null && coreListener != null) {
                core.removeListener(coreListener);
            }
        } catch (Exception e) {


        }
        try {
            if (core != null) {
                core.stop();
            }
        } catch (Exception e) {

        }

        // Runnables already queued by the timer check core for null, so this turns pending iterate
        // calls into no-ops.
        core = null;

        try {
            if (scheduler != null) {
                scheduler.cancel();
            }
        } catch (Exception e) {

        }
        scheduler = null;
        // From here isServiceRunning is false and getCore returns null for all callers.
        instance = null;

        if (callActionReceiver != null) {
            unregisterReceiver(callActionReceiver);
            callActionReceiver = null;
        }

        stopSocketClient();

        if (notificationManager != null) {
            notificationManager.cancel(callNotificationId);
        }
    }

    /**
     * Ensures a user-certs directory under the app files dir and hands its path to the core; a
     * failed mkdir is only logged and the path is still set.
     */
    private void initUserCertificates() {
        String userCerts = getFilesDir().getAbsolutePath() + "/user-certs";
        File f = new File(userCerts);
        if (!f.exists()) {
            if (!f.mkdir()) {
                Log.e(userCerts + " can't be created.");
            }
        }
        core.setUserCertificatesPath(userCerts);
    }


    /**
     * Overwrites the private file named target (a bare name resolved by openFileOutput inside the
     * files dir) with the raw resource, in 8048-byte chunks; the nested finally closes the output
     * even if closing the input throws.
     */
    private void copyRawResource(int ressourceId, String target) throws IOException {
        FileOutputStream outputStream = openFileOutput(target, MODE_PRIVATE);
        InputStream inputStream = null;
        try {
            inputStream = getResources().openRawResource(ressourceId);
            byte[] buff = new byte[8048];
            int length = 0;
            while ((length = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, length);
            }
            outputStream.flush();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                outputStream.close();
            }
        }
    }

    /**
     * Takes a full path for the existence check but passes only its name to copyRawResource; this
     * matches because the target lives in getFilesDir, e.g. basePath + "/.linphonerc" is written
     * as ".linphonerc".
     */
    private void copyRawResourceIfMissing(int ressourceId, String target) throws IOException {
        File targetFile = new File(target);
        if (!targetFile.exists()) {
            copyRawResource(ressourceId, targetFile.getName());
        }
    }

    /**
     * Logs one multi-line block with device, model, maker, SDK level and CPU ABIs; the ABI list
     * keeps a trailing ", ".
     */
    private void logDeviceInfo() {

        StringBuilder sb = new StringBuilder();
        sb.append("DEVICE=").append(Build.DEVICE).append("\n");
        sb.append("MODEL=").append(Build.MODEL).append("\n");
        sb.append("MANUFACTURER=").append(Build.MANUFACTURER).append("\n");
        sb.append("SDK=").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Supported ABIs=");
        for (String abi : Version.getCpuAbis()) {
            sb.append(abi).append(", ");
        }
        sb.append("\n");
        Log.i(sb.toString());
    }

    /**
     * Logs versionName and versionCode of this package, or an unknown-version line when the lookup
     * fails.
     */
    private void logAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(nnfe);
        }

        if (pInfo != null) {
            Log.i("[Service] Linphone version is ", pInfo.versionName + " (" + pInfo.versionCode + ")");
        } else {
            Log.i("[Service] Linphone version is unknown");
        }

    }


    /**
     * Runs only once per started flag: log collection is configured first so the core's own
     * startup is captured, then the listener is built, config files are copied, the core is
     * created from them, the listener and certificate path are attached, the core starts, and the
     * iterate timer begins.
     */
    private void startCore() {
        if (started) {
            return;
        }
        String basePath = getFilesDir().getAbsolutePath();
        Factory.instance().setLogCollectionPath(basePath);
        Factory.instance().enableLogCollection(LogCollectionState.Enabled);
        Factory.instance().setDebugMode(true, getString(R.string.app_name));

        Log.i(" ==== Device information dump ====");
        logDeviceInfo();
        logAppVersion();

        // Both callbacks push state to the socket server before any local handling, so the gateway
        // sees every change even when the UI is absent.
        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, final Call call, Call.State state, String message) {
                // Each call state change goes out as SipCallStatus with the job from the last
                // SipCallWithJobID message (empty until one arrives) plus the state's number and
                // name; send failures are swallowed.
                if (socketClient!=null){
                    try {
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("ActCmd","SipCallStatus");
                        jsonObject.put("JobID",currentJobId);
                        jsonObject.put("CallStatus",state.toInt());
                        jsonObject.put("CallStatusTXT",state.toString());
                        socketClient.sendJson(jsonObject);

                        if (currentJobId.equals("")) {
                            NetworkService.log("", "");
                        }


                    } catch (Exception e) {

                    }
                }



                // A ringing call broadcasts .call.incoming, which callActionReceiver turns into a
                // MapsActivity launch, then starts the vibrate and ring loop and tells SipActivity
                // with what 1.
                if (state == Call.State.IncomingReceived) {

                    Intent callActivityIntent = new Intent(getPackageName() + ".call.incoming");
                    sendBroadcast(callActivityIntent);
                    incomingCallActive = true;
                    startIncomingAlert();

                    if (SipActivity.uiHandler != null) {
                        SipActivity.uiHandler.sendEmptyMessage(1);
                    }


                } else if (state == Call.State.OutgoingInit ||
                        state == Call.State.OutgoingProgress ||
                        state == Call.State.OutgoingRinging) {


                } else if (state == Call.State.Connected) {

                    // Once answered, ringing stops and the connected notification is removed.
                    stopIncomingAlert();
                    cancelNotification();

                } else if (state == Call.State.StreamsRunning) {

                } else if (state == Call.State.End) {

                    CallParams params = getCore().createCallParams(call);
                    params.enableVideo(false);

                    // On End the call is terminated and any remaining alert and notification are
                    // cleared.
                    call.terminate();

                    stopIncomingAlert();
                    cancelNotification();

                } else if (state == Call.State.Released) {

                    // Released repeats the cleanup so the alert stops even if End was skipped.
                    stopIncomingAlert();
                    cancelNotification();

                }
            }

            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
                // Reports the registration state number together with the user name of the
                // account's identity address as SipStatus.
                Log.e("onRegistrationStateChanged   ", message + " " + state.toString());

                if (socketClient != null) {
                    try {
                        Address address = cfg.getIdentityAddress();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ActCmd", "SipStatus");
                        jsonObject.put("SipUser", address.getUsername());
                        jsonObject.put("SipStatus", state.toInt());
                        socketClient.sendJson(jsonObject);

                    } catch (Exception e) {

                    }
                }


            }
        };

        // .linphonerc is copied only when absent, so whatever is stored in it survives later
        // starts, while the factory linphonerc is rewritten from resources on every start; copy
        // failures are ignored and the core is created anyway.
        try {
            String rc_file = basePath + "/.linphonerc";
            copyRawResourceIfMissing(R.raw.linphonerc_hd, rc_file);
            copyRawResource(R.raw.linphonerc_default, "linphonerc");

        } catch (IOException ioe) {
        }

        // First path is the writable config, second the factory defaults read underneath it.
        core = Factory.instance().createCore(basePath + "/.linphonerc", basePath + "/linphonerc", this);
        core.addListener(coreListener);
        initUserCertificates();

        // Clearing the core's ring file leaves ringing to startIncomingAlert's system ringtone.
        if (useRingtone) {
            core.setRing(null);
        }

        core.start();

        // The timer thread only posts; iterate itself runs on the handler thread, about 50 times a
        // second at the 20 ms period with no initial delay.
        TimerTask lTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (core != null) {
                            core.iterate();
                        }
                    }
                });
            }
        };

        scheduler = new Timer("Linphone scheduler");
        scheduler.schedule(lTask, 0, 20);
        started = true;
    }

    /**
     * Null before onCreate and after releaseResources; also null between onCreate and the first
     * startCore, since the core is only made there.
     */
    public static Core getCore() {
        if (!isServiceRunning())
            return null;
        return instance.core;
    }

    /**
     * Returns the live service or null; socket threads use this to find where to dispatch frames.
     */
    public static LinphoneService getInstance() {
        return instance;
    }

    public static boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * Builds a launcher-style intent for MapsActivity; NEW_TASK is needed to start it from a
     * service context and RESET_TASK_IF_NEEDED brings an existing task forward.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context, MapsActivity.class));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Does nothing unless NetworkService.instance is set. On the handler thread it builds a bundle
     * with Reason, JobID and address info; autoCall adds ActionBy "System" and Cmd "SipCall",
     * which the Login handler turns into a SipCallWithJobID request because "System" differs from
     * appType. A running SipActivity switches job, otherwise one is started with the bundle.
     */
    public void forwardToSipActivity(final String jobID, final String reason, final String toServer, final boolean autoCall, final String sipAssignAddressInfo) {
        if (NetworkService.instance != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    if (autoCall) {
                        bundle.putString("ActionBy", "System");
                        bundle.putString("Cmd", "SipCall");
                    }

                    bundle.putString("Reason", reason);
                    bundle.putString("JobID", jobID);
                    bundle.putString("SipAssignAddressInfo", sipAssignAddressInfo);

                    SipActivity activity = SipActivity.getInstance();
                    if (activity != null) {
                        activity.switchJob(bundle, toServer);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(LinphoneService.this, SipActivity.class);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

        }
    }


    /**
     * Flattens one JSON object: plain values become strings, arrays of objects become a List of
     * Bundles with every field stringified (empty objects dropped), other arrays become String[],
     * and empty arrays are left out. If an array holds any object, only its objects are kept. E.g.
     * {"A":1,"L":[{"x":2},{}]} gives A "1" and L one Bundle x "2". Bad JSON yields an empty map; a
     * failure midway keeps keys already added.
     */
    public static HashMap parseJsonToMap(String json) {

        HashMap map = new HashMap();
        try {
            JSONObject jsonObject = new JSONObject(json);
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                Object raw = jsonObject.get(key);
                // Read before the type check so scalar values, including nested objects, go in as
                // their string text.
                String text = jsonObject.getString(key);

                if (raw instanceof JSONArray) {
                    try {
                        JSONArray jsonArray = jsonObject.getJSONArray(key);

                        List<Bundle> bundles = new ArrayList<>();
                        List<String> strings = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Object object = jsonArray.get(i);
                            if (object instanceof JSONObject) {// 是否是 JsonObject
                                JSONObject jobj = (JSONObject) object;
                                Bundle bundle = new Bundle();
                                for (Iterator<String> interator = jobj.keys(); interator.hasNext(); ) {

                                    String child = String.valueOf(interator.next());
                                    String v = String.valueOf(jobj.get(child));
                                    bundle.putString(child, v);
                                }
                                if (bundle.size() > 0) {
                                    bundles.add(bundle);
                                }
                            } else {
                                strings.add(jsonArray.getString(i));
                            }
                        }


                        if (bundles.size() > 0) {
                            map.put(key, bundles);
                        } else if (strings.size() > 0) {
                            String[] sa = new String[strings.size()];
                            for (int i = 0; i < sa.length; i++) {
                                sa[i] = strings.get(i);
                            }
                            map.put(key, sa);
                        }

                    } catch (Exception ignore) {

                    }

                } else {
                    map.put(key, text);
                }
            }

        } catch (Exception ignore) {

        }
        return map;
    }

    /**
     * Broadcasts the package's .shortcut action; receivers are outside this class.
     */
    public void sendShortcutBroadcast() {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction(getPackageName() + ".shortcut");
        sendBroadcast(shortcutIntent);
    }

    /**
     * Must run before any socket traffic: it starts the core, registers the call-action receiver
     * once, stops any previous client, and starts a new one aimed at NetworkService.sipServerGw or
     * at a non-empty ip, which also switches on JobID truncation.
     */
    public void startSocketClient(String ip) {

        startCore();

        if (callActionReceiver == null) {
            callActionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Acts only while the core has at least one call: .call.yes accepts the
                    // current call with video enabled, .call.no terminates it, .call.incoming
                    // opens MapsActivity.
                    String brocast = intent.getAction();
                    Log.e("brocast", brocast);

                    Core core = LinphoneService.getCore();
                    if (core.getCallsNb() > 0) {

                        Call call = core.getCurrentCall();

                        if (brocast.equals(LinphoneService.this.getPackageName() + ".call.yes")) {
                            CallParams params = LinphoneService.getCore().createCallParams(call);
                            params.enableVideo(true);
                            if (call != null) {
                                call.acceptWithParams(params);
                            }
                        }

                        if (brocast.equals(LinphoneService.this.getPackageName() + ".call.no")) {
                            if (call != null) {
                                call.terminate();
                            }
                        }

                        if (brocast.equals(LinphoneService.this.getPackageName() + ".call.incoming")) {
                            Intent dntent = createLaunchIntent(context);
                            if (dntent != null) {
                                dntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                dntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(dntent);
                            }
                        }
                    }
                }
            };

            // Registered once because of the null check above; releaseResources unregisters it and
            // clears the field.
            IntentFilter spaceFeedbackIntentFilter = new IntentFilter();
            spaceFeedbackIntentFilter.addAction(getPackageName() + ".call.yes");
            spaceFeedbackIntentFilter.addAction(getPackageName() + ".call.no");
            spaceFeedbackIntentFilter.addAction(getPackageName() + ".call.incoming");
            registerReceiver(callActionReceiver, spaceFeedbackIntentFilter);

        }
        // Stopping first ends the old thread's read loop, so two clients never read and write at
        // once.
        stopSocketClient();
        socketClient = new SocketClient();
        socketClient.serverAddress = NetworkService.sipServerGw;

        // A non-empty address replaces the gateway and switches on 32-character JobID truncation
        // in sendJson.
        if (!ip.equals("")) {
            socketClient.truncateJobId = true;
            socketClient.serverAddress = ip;
        }

        socketClient.start();
    }

    /**
     * Clearing connected before disconnect keeps the thread's exit path from posting the
     * connection-lost notice to SipActivity for an intentional stop.
     */
    public void stopSocketClient() {
        if (socketClient != null) {
            socketClient.connected = false;
            socketClient.disconnect();
            socketClient = null;
        }
    }

    /**
     * Set from incoming SipCallWithJobID frames and sent with every SipCallStatus report.
     */
    String currentJobId = "";

    /**
     * Points the chat at jobID: updates the JobID in pendingExtras only when that bundle exists,
     * records it as SipActivity's current job, and asks the server for the job's message history.
     */
    public void requestMessageForJob(String jobID) {

        if (pendingExtras != null) {
            if (pendingExtras.containsKey("JobID")) {
                pendingExtras.remove("JobID");
            }
            pendingExtras.putString("JobID", jobID);
        }

        SipActivity.currentJobId = jobID;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ActCmd", "GetSipMessageWithJobID");
            jsonObject.put("JobID", jobID);
            socketClient.sendJson(jsonObject);
        } catch (Exception ignored) {

        }
    }

    /**
     * The input may hold several frames: it is split on the end marker, start markers are removed,
     * and each part is decrypted, parsed to a map and handled by its ActCmd. Only String-valued
     * fields are copied into locals; list or array fields stay in the map that is handed whole to
     * UI handlers.
     */
    public void handleIncomingMessage(String incoming) {
        String startMarker = Character.toString((char) 2);
        String ackMarker = Character.toString((char) 4);
        String endMarker = Character.toString((char) 3);

        String[] strings = incoming.split(endMarker);
        for (String is : strings) {
            is = is.replaceAll(startMarker, "");
            String ReturnMessage = LegacyAesCipher.decrypt(is, null);
            HashMap map = parseJsonToMap(ReturnMessage);

            String Result = "";
            String Reason = "";
            String ActCmd = "";
            String SipUser = "";
            String SipPassword = "";
            String SipDomain = "";
            String HeartBeatSec = "";
            String TargetSipID = "";
            String VideoStatus = "";
            String ClientCallingTimeoutSec = "";
            String JobID = "";
            String ClientTalkingTimeoutSec = "";
            String MessageID = "";
            String PassengerMessageCan = "";

            // The server's HeartBeat key fills HeartBeatSec; DriverMessageCan and CallerMessageCan
            // are matched but not stored, and unknown keys are ignored.
            for (Object objKey : map.keySet()) {
                Object raw = map.get(objKey);
                if (raw instanceof String) {
                    String key = (String) objKey;
                    String value = String.valueOf(raw);

                    if (key.equals("ActCmd")) {
                        ActCmd = value;
                    } else if (key.equals("Result")) {
                        Result = value;
                    } else if (key.equals("SipUser")) {
                        SipUser = value;
                    } else if (key.equals("SipPassword")) {
                        SipPassword = value;
                    } else if (key.equals("SipDomain")) {
                        SipDomain = value;
                    } else if (key.equals("TargetSipID")) {
                        TargetSipID = value;
                    } else if (key.equals("JobID")) {
                        JobID = value;
                    } else if (key.equals("Reason")) {
                        Reason = value;
                    } else if (key.equals("MessageID")) {
                        MessageID = value;
                    } else if (key.equals("HeartBeat")) {
                        HeartBeatSec = value;
                    } else if (key.equals("ClientCallingTimeoutSec")) {
                        ClientCallingTimeoutSec = value;
                    } else if (key.equals("ClientTalkingTimeoutSec")) {
                        ClientTalkingTimeoutSec = value;
                    } else if (key.equals("DriverMessageCan")) {
                    } else if (key.equals("PassengerMessageCan")) {
                        PassengerMessageCan = value;
                    } else if (key.equals("CallerMessageCan")) {
                    } else if (key.equals("VideoStatus")) {
                        VideoStatus = value;
                    }
                }
            }

            // SipSet messages carry the SIP password, so they are not logged
            if (!ActCmd.equals("HeartBeat") && !ActCmd.equals("SipSet")) {
                Log.e("Read", ReturnMessage);
            }

            // Only Result "0" counts as a successful login: the client is marked connected, timing
            // values are applied, pending job work is replayed, and SipActivity is offered its
            // choices.
            if (ActCmd.equals("Login")) {
                if (Result.equals("0")) {

                    SipActivity activity = SipActivity.getInstance();

                    if (socketClient != null) {
                        socketClient.connected = true;
                    }

                    // Each value is parsed in its own try so a bad number keeps the earlier value;
                    // e.g. HeartBeat "20" sets heartBeatSec to 20, used after the heartbeat's
                    // current sleep ends.
                    try {
                        if (!HeartBeatSec.equals("")) {
                            heartBeatSec = Integer.parseInt(HeartBeatSec);
                        }
                    } catch (Exception ignore) {

                    }

                    try {
                        if (!ClientCallingTimeoutSec.equals("")) {
                            clientCallingTimeoutSec = Integer.parseInt(ClientCallingTimeoutSec);
                        }
                    } catch (Exception ignore) {

                    }

                    try {
                        if (!ClientTalkingTimeoutSec.equals("")) {
                            clientTalkingTimeoutSec = Integer.parseInt(ClientTalkingTimeoutSec);
                        }
                    } catch (Exception ignore) {

                    }


                    // Replays pendingExtras after login: the job's history is requested, and Cmd
                    // SipCall becomes a SipCallWithJobID request only when ActionBy is non-empty
                    // and not appType. Cmd is removed once sent and ActionBy is removed on
                    // reading, so a later re-login does not repeat the call.
                    if (pendingExtras != null) {
                        try {

                            String jobID = "";
                            String actionBy = "";

                            if (pendingExtras.containsKey("JobID")) {
                                jobID = pendingExtras.getString("JobID");
                            }

                            if (pendingExtras.containsKey("ActionBy")) {
                                actionBy = pendingExtras.getString("ActionBy");
                                pendingExtras.remove("ActionBy");
                            }

                            if (!jobID.equals("")) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("ActCmd", "GetSipMessageWithJobID");
                                jsonObject.put("JobID", jobID);
                                socketClient.sendJson(jsonObject);
                            }

                            if (pendingExtras.containsKey("Cmd")) {
                                String cmd = pendingExtras.getString("Cmd");

                                if (cmd.equals("SipCall")) {
                                    if (!jobID.equals("")) {

                                        if (!actionBy.equals(appType) && !actionBy.equals("")) {


                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("ActCmd", "SipCallWithJobID");
                                            jsonObject.put("JobID", jobID);
                                            jsonObject.put("ActionBy", actionBy);
                                            socketClient.sendJson(jsonObject);
                                            pendingExtras.remove("Cmd");

                                            if (activity != null) {
                                                activity.startProgress("SipCallWithJobID", "來電建立中...");
                                            }

                                        }

                                    }
                                }

                            }
                        } catch (Exception ignored) {

                        }
                    }

                    // PassengerMessageCan is empty when the reply lacks that field.
                    if (activity != null) {
                        activity.showChoices(PassengerMessageCan);
                    }

                }

            } else if (ActCmd.equals("Logout")) {

                // A Logout with a reason marks the client disconnected and shows the reason with
                // what 7; the client is then stopped either way.
                if (!Reason.equals("")) {
                    if (SipActivity.uiHandler != null) {
                        socketClient.connected = false;
                        Message msg = new Message();
                        msg.obj = Reason;
                        msg.what = 7;
                        SipActivity.uiHandler.sendMessage(msg);
                    }
                }

                stopSocketClient();

                // Leaves the whole method, so later frames of the same batch and the common Reason
                // notice at the end are skipped.
                return;
            } else if (ActCmd.equals("SipSet")) {

                Log.e("Sip", "" + SipUser + " " + SipDomain);

                final String sipUser = SipUser;
                final String sipDomain = SipDomain;
                final String sipPassword = SipPassword;
                // Both Runnables go to the same handler, and the second runs 3000 ms later, so the
                // old account is always cleared before the new one is created.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getCore().clearProxyConfig();
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Builds a UDP account from the received user, domain and password and
                        // makes its proxy config the default.
                        AccountCreator accountCreator = getCore().createAccountCreator(null);
                        accountCreator.setUsername(sipUser);
                        accountCreator.setDomain(sipDomain);
                        accountCreator.setPassword(sipPassword);
                        accountCreator.setTransport(TransportType.Udp);
                        ProxyConfig config = accountCreator.createProxyConfig();
                        getCore().setDefaultProxyConfig(config);
                    }
                }, 3000);


            } else if (ActCmd.equals("SipCall")) {

                // Places an audio-only call to TargetSipID; an address the core cannot interpret
                // places no call.
                Core core = getCore();
                Address address = core.interpretUrl(TargetSipID);
                CallParams params = core.createCallParams(null);
                params.enableVideo(false);
                if (address != null) {
                    core.inviteAddressWithParams(address, params);
                }


            } else if (ActCmd.equals("SipClear")) {
                getCore().clearProxyConfig();
            } else if (ActCmd.equals("SipAnswer")) {

                // Accepts the current call when one exists. parseBoolean is true only for "true"
                // in any case, so "" or "1" gives audio only; capture and display are switched to
                // match.
                Core core = getCore();
                if (core.getCallsNb() > 0) {
                    Call call = core.getCurrentCall();
                    CallParams params = core.createCallParams(call);
                    boolean video = false;
                    try {
                        video = Boolean.parseBoolean(VideoStatus);
                    } catch (Exception ignore) {

                    }
                    params.enableVideo(video);
                    core.enableVideoCapture(video);
                    core.enableVideoDisplay(video);
                    if (call != null) {
                        call.acceptWithParams(params);
                    }
                }

            } else if (ActCmd.equals("SipTerminate")) {
                // Ends the current call, or the first listed one when none is current, stops
                // SipActivity's progress, and confirms with Result "0".
                Core core = getCore();
                if (core.getCallsNb() > 0) {
                    Call call = core.getCurrentCall();
                    if (call == null) {
                        call = core.getCalls()[0];
                    }
                    call.terminate();
                }


                if (SipActivity.getInstance() != null) {
                    SipActivity.getInstance().stopProgress();
                }

                if (socketClient != null) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ActCmd", ActCmd);
                        jsonObject.put("Result", "0");
                        socketClient.sendJson(jsonObject);
                    } catch (Exception ignored) {

                    }
                }
            } else if (ActCmd.equals("SipCallWithJobID")) {
                // Records the job as currentJobId. A frame without Result is acknowledged with
                // Result "0"; if it names a job other than the one shown, SipActivity gets a
                // room-switch notice (what 5), pendingExtras is reset to just that JobID, and the
                // job's history is requested. A frame with a Result only drops ActionBy from
                // pendingExtras.
                if (socketClient != null) {
                    currentJobId = JobID;
                    if (Result.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("ActCmd", ActCmd);
                            jsonObject.put("JobID", JobID);
                            jsonObject.put("Result", "0");
                            socketClient.sendJson(jsonObject);

                            if (SipActivity.uiHandler != null) {
                                if (!JobID.equals("") && !SipActivity.currentJobId.equals(JobID)) {
                                    Message msg = new Message();
                                    msg.obj = "\r\n  切換聊天室  \r\n";
                                    msg.what = 5;
                                    SipActivity.uiHandler.sendMessage(msg);

                                    if (pendingExtras != null) {
                                        pendingExtras.clear();
                                    } else {
                                        pendingExtras = new Bundle();
                                    }
                                    pendingExtras.putString("JobID", JobID);
                                    SipActivity.currentJobId = JobID;

                                    JSONObject jsonObject1 = new JSONObject();
                                    jsonObject1.put("ActCmd", "GetSipMessageWithJobID");
                                    jsonObject1.put("JobID", JobID);
                                    socketClient.sendJson(jsonObject1);
                                }
                            }

                            if (SipActivity.getInstance() != null) {
                                SipActivity.getInstance().startProgress(ActCmd, "來電建立中...");
                            }

                        } catch (Exception ignored) {
                        }

                    } else {
                        if (pendingExtras != null) {
                            if (pendingExtras.containsKey("ActionBy")) {
                                pendingExtras.remove("ActionBy");
                            }
                        }
                    }
                }
            } else if (ActCmd.equals("GetSipMessageWithJobID")) {

                // Passes the whole map, including any list of message Bundles, to SipActivity with
                // what 2.
                if (SipActivity.uiHandler != null) {
                    Message msg = new Message();
                    msg.obj = map;
                    msg.what = 2;
                    SipActivity.uiHandler.sendMessage(msg);
                }

            } else if (ActCmd.equals("SipMessageAdd")) {
                // New messages go to MapsActivity with arg1 -1. Without a Result the frame is
                // acknowledged: Result "0" when its JobID is the job on screen, else Result "1"
                // with the on-screen job id plus a suffix as Reason, e.g. viewing "J1" while a
                // "J2" message arrives.
                if (MapsActivity.handler != null) {
                    Message msg = new Message();
                    msg.what = MessageCodes.SIP_MESSAGE_ADD;
                    msg.obj = map;
                    msg.arg1 = -1;
                    MapsActivity.handler.sendMessage(msg);

                }
                if (Result.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ActCmd", ActCmd);
                        jsonObject.put("JobID", JobID);
                        jsonObject.put("MessageID", MessageID);

                        String CurrentJobID = SipActivity.currentJobId;

                        if (CurrentJobID.equals(JobID)) {
                            jsonObject.put("Result", "0");
                        } else {
                            jsonObject.put("Result", "1");
                            jsonObject.put("Reason", CurrentJobID + "畫面");
                        }

                        socketClient.sendJson(jsonObject);
                    } catch (Exception ignored) {
                    }
                }
                String CurrentJobID = SipActivity.currentJobId;
            } else if (ActCmd.equals("SipMessageReaded")) {

                // Read receipts reach SipActivity (what 8) only for the job currently shown.
                if (!JobID.equals("")) {
                    if (SipActivity.currentJobId.equals(JobID)) {
                        if (SipActivity.uiHandler != null) {
                            Message msg = new Message();
                            msg.obj = map;
                            msg.what = 8;
                            SipActivity.uiHandler.sendMessage(msg);
                        }
                    }
                }


            }


            // Any non-Logout frame with a Reason shows it with what 4 and stops progress only if
            // it belongs to this ActCmd.
            if (!Reason.equals("")) {
                if (SipActivity.uiHandler != null) {
                    Message msg = new Message();
                    msg.obj = Reason;
                    msg.what = 4;
                    SipActivity.uiHandler.sendMessage(msg);
                }
                if (SipActivity.getInstance() != null) {
                    SipActivity.getInstance().stopProgressIfMatch(ActCmd);
                }
            }
        }
    }


    @Override
    public void onCreate() {
        // onCreate only publishes the instance and makes the handler; the core and socket wait for
        // startSocketClient.
        super.onCreate();
        NetworkService.log("Sip Service", "onCreate");
        instance = this;
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        NetworkService.log("Sip Service", "OnDestroy");
        // Released before super.onDestroy so the core, timer, receiver and socket stop while the
        // service context is still valid.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; callers reach the service through the static getInstance.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system recreate the service after a kill; a recreated service has
        // no core or socket until startSocketClient runs again.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task stops the service, which leads to onDestroy and releaseResources.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * True only after a Login reply with Result "0" and until the client stops, logs out or loses
     * the link.
     */
    public boolean isSocketConnected() {
        if (socketClient != null) {
            return socketClient.connected;
        }
        return false;
    }

    /**
     * Sends SipCallWithJobID for the pending JobID with ActionBy, or an empty ActionBy when none
     * is stored; nothing is sent without a client, pendingExtras or JobID.
     */
    public void sendSipCallWithJob() {
        if (socketClient != null) {
            if (pendingExtras != null) {
                try {
                    String jobID = "";
                    if (pendingExtras.containsKey("JobID")) {
                        jobID = pendingExtras.getString("JobID");
                    }
                    String actionBy = pendingExtras.containsKey("ActionBy") ? pendingExtras.getString("ActionBy") : "";

                    if (!jobID.equals("")) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ActCmd", "SipCallWithJobID");
                        jsonObject.put("JobID", jobID);
                        jsonObject.put("ActionBy", actionBy);
                        socketClient.sendJson(jsonObject);
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Sends a chat message for the pending JobID tagged with appType; nothing is sent without a
     * client, pendingExtras or JobID.
     */
    public void sendChatMessage(String message) {
        if (socketClient != null) {
            if (pendingExtras != null) {
                try {
                    String jobID = "";
                    if (pendingExtras.containsKey("JobID")) {
                        jobID = pendingExtras.getString("JobID");
                    }

                    if (!jobID.equals("")) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ActCmd", "SipMessageWithJobID");
                        jsonObject.put("Message", message);
                        jsonObject.put("JobID", jobID);
                        jsonObject.put("ActionBy", appType);
                        socketClient.sendJson(jsonObject);
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * One connection per thread: run waits, connects, logs in and reads until the socket ends,
     * then sets running false, so the outer loop body runs once and a new link needs a new
     * SocketClient from startSocketClient.
     */
    class SocketClient extends Thread {

        public String serverAddress = "";
        /**
         * Starts at 0 and keeps the last parsed port, so a bare-host entry reuses the port of an
         * earlier entry.
         */
        public int serverPort = 0;
        public boolean connected = false;
        /**
         * When true, sendJson cuts a 32-character JobID down to its last 31 characters.
         */
        public boolean truncateJobId = false;
        /**
         * Volatile because disconnect clears it from another thread while run loops on it.
         */
        volatile boolean running = true;
        Socket socket = null;
        String startMarker = Character.toString((char) 2);
        String ackMarker = Character.toString((char) 4);
        String endMarker = Character.toString((char) 3);
        byte startByte = (byte) 2;
        byte endByte = (byte) 3;
        byte ackByte = (byte) 4;


        HeartBeatThread heartBeatThread = null;

        /**
         * Synchronized so connection attempts do not interleave. It stops the old heartbeat,
         * closes the old socket, optionally sleeps, then tries entries in order with a 5 s timeout
         * each; the first success becomes socket and gets a fresh heartbeat. If all fail, socket
         * stays the old closed one or null, and run's read loop exits at once.
         */
        public synchronized void connect(int sleep) {
            if (heartBeatThread != null) {
                heartBeatThread.stopHeartBeat();
                heartBeatThread = null;
            }
            Thread currentThread = Thread.currentThread();
            Thread mainThread = Looper.getMainLooper().getThread();
            Log.e("Socket", "connecting");
            try {
                if (socket != null) {
                    socket.close();
                }
                if (sleep > 0) {
                    Thread.sleep(sleep);
                }
                String ipSpliter = ";";
                if (serverAddress.indexOf(",") != -1) {
                    ipSpliter = ",";
                }
                String[] ips = serverAddress.split(ipSpliter);
                boolean connectSuccess = false;
                List<Integer> indexs = new ArrayList<Integer>();
                for (int idx = 0; idx < ips.length; idx++) {
                    indexs.add(idx);
                }
                for (int index : indexs) {
                    if (connectSuccess) {
                        break;
                    }
                    try {
                        String ip = ips[index];
                        String[] vs = ip.split(":");
                        // A non-numeric port throws before serverPort or ip change, so the attempt
                        // uses the whole "host:text" string with the previous port.
                        if (vs.length >= 2) {
                            try {
                                String host = vs[0];
                                int port = Integer.parseInt(vs[1]);
                                try {

                                    serverPort = port;
                                } catch (Exception ignore) {

                                }
                                ip = host;
                            } catch (Exception ignore) {

                            }

                        }

                        Socket temSocket = new Socket();
                        // connect throws on refusal or after 5000 ms, which moves on to the next
                        // entry.
                        temSocket.connect(new InetSocketAddress(ip, serverPort), 5000);
                        if (temSocket.isConnected()) {
                            connectSuccess = true;
                            Log.e("Socketed ", ip + ":" + serverPort);
                            socket = temSocket;
                            heartBeatThread = new HeartBeatThread();
                            heartBeatThread.start();
                        }
                    } catch (Exception ignore) {
                    }
                }

            } catch (Exception ignore) {
            }
        }


        /**
         * Encrypts the JSON, wraps it in start and end markers if missing, and writes it as UTF-8.
         * Android forbids network I/O on the main thread, so calls from there write on a throwaway
         * thread; all errors, including a missing socket, drop the frame silently.
         */
        private void writeFrame(final String json) {

            try {
                // wrap the encrypted payload in start/end markers
                String encrypt = LegacyAesCipher.encrypt(json, null);
                if (!encrypt.startsWith(startMarker)) {
                    encrypt = startMarker + encrypt;
                }

                if (!encrypt.endsWith(endMarker)) {
                    encrypt = encrypt + endMarker;
                }
                final byte[] bytes = encrypt.getBytes("UTF-8");

                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                socket.getOutputStream().write(bytes);
                            } catch (Exception ignore) {

                            }
                        }
                    });
                    thread.start();
                } else {
                    socket.getOutputStream().write(bytes);
                }

            } catch (final Exception e) {
            }
        }

        /**
         * Every outgoing frame passes here: optional JobID truncation, then an ActKey stamp unless
         * the caller already put one, then writeFrame.
         */
        public void sendJson(JSONObject json) {

            if (truncateJobId) {
                if (json.has("JobID")) {
                    try {
                        Object raw = json.get("JobID");
                        String value = String.valueOf(raw);
                        // For a 32-character id, substring(32 - 31) drops only the first
                        // character.
                        if (value.length() == 32) {
                            json.remove("JobID");
                            json.put("JobID", value.substring(value.length() - 31));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            boolean useAckKey = true;
            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Any key containing "ActKey" counts as already stamped.
                if (key.contains("ActKey")) {
                    useAckKey = false;
                    break;
                }
            }

            if (useAckKey) {
                try {
                    // SS prints milliseconds zero-padded to at least two digits, so 7 ms gives
                    // "07" and 345 ms gives "345".
                    String ActKey = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date());
                    json.put("ActKey", ActKey);
                } catch (Exception ignored) {

                }
            }
            writeFrame(json.toString());

        }

        /**
         * Clearing running ends the read loop, and closing the socket makes a blocked read throw
         * so the loop notices; the heartbeat is stopped by run's exit path.
         */
        public void disconnect() {

            running = false;
            try {

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

            } catch (Exception ignored) {

            }

        }

        /**
         * Waits 10 s, then sends HeartBeat every heartBeatSec seconds (10 when the service is gone
         * or the value is not positive); e.g. at 15 s beats go out at 10, 25, 40 s. The stop flag
         * is checked only after a sleep, so stopping takes up to one interval.
         */
        class HeartBeatThread extends Thread {
            volatile boolean heartBeatWork = true;

            public void stopHeartBeat() {
                heartBeatWork = false;
            }

            @Override
            public void run() {
                if (!heartBeatWork) return;
                boolean sleepResult = true;

                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    sleepResult = false;
                }

                while (true) {
                    // an interrupted sleep only skips one round
                    if (!sleepResult) {
                        sleepResult = true;
                        continue;
                    }
                    if (!heartBeatWork) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ActCmd", "HeartBeat");
                        sendJson(jsonObject);
                    } catch (Exception ignore) {

                    }

                    try {
                        int heartBeat = 10;
                        if (getInstance() != null && getInstance().heartBeatSec > 0) {
                            heartBeat = getInstance().heartBeatSec;
                        }
                        Thread.sleep(heartBeat * 1000L);
                    } catch (Exception e) {
                        sleepResult = false;
                    }
                }


            }
        }

        @Override
        public void run() {
            // A client disconnected before it started never connects.
            if (!running) return;

            try {
                // Short pause before the first connection attempt.
                Thread.sleep(500);
            } catch (Exception ignore) {
            }

            while (running) {
                try {
                    connect(0);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ActCmd", "Login");
                    String IMEI = NetworkService.deviceId;
                    if (!IMEI.equals("")) {
                        // A non-empty id is padded with '0' to 15 characters, e.g. "12345" becomes
                        // "123450000000000"; an empty id is sent empty.
                        while (IMEI.length() < 15) {
                            IMEI += "0";
                        }
                    }
                    jsonObject.put("IMEI", IMEI);

                    // SDK level joined to the model when one exists, e.g. level 30 and model "X1"
                    // give "30_X1".
                    String DeviceName = String.valueOf(android.os.Build.VERSION.SDK_INT);
                    String MODEL = android.os.Build.MODEL;
                    if (MODEL != null && !MODEL.equals("")) {
                        DeviceName = DeviceName + "_" + MODEL;
                    }
                    jsonObject.put("DeviceName", DeviceName);

                    String APPVersion = "";
                    try {
                        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        APPVersion = info.versionName;
                    } catch (Exception ignore) {

                    }
                    jsonObject.put("APPVersion", APPVersion);
                    jsonObject.put("OSType", "Android");
                    jsonObject.put("APPType", appType);
                    sendJson(jsonObject);
                } catch (Exception ignore) {

                }
                // Accumulates bytes across reads so a frame split over several reads is rebuilt
                // before decoding.
                ByteBuilder incomings = new ByteBuilder(0);
                while (running && socket != null && !socket.isClosed()) {
                    byte[] buffer = new byte[1024];
                    int readCount = 0;
                    try {
                        readCount = socket.getInputStream().read(buffer);

                        NetworkService.log("iRead", String.valueOf(readCount));

                        // A zero-byte read is treated as the end of the link.
                        if (readCount == 0) {
                            break;
                        }
                        incomings.append(buffer, 0, readCount);
                        int si = incomings.indexOf(startByte);
                        int ei = incomings.lastIndexOf(endByte);


                        if (si != -1 && ei != -1 && si < ei) {
                            byte[] data = new byte[ei - si + 1];
                            System.arraycopy(incomings.toByteArray(), si, data, 0, ei - si + 1);
                            String msgdata = new String(data, "UTF-8");
                            if (msgdata.startsWith(startMarker)) {
                                msgdata = msgdata.substring(1);
                            }

                            if (msgdata.endsWith(endMarker)) {
                                msgdata = msgdata.substring(0, msgdata.length() - 1);
                            }
                            // handleIncomingMessage runs on this socket thread, which is why it
                            // reaches the UI through Handler messages.
                            LinphoneService service = getInstance();
                            if (service != null) {
                                service.handleIncomingMessage(msgdata);
                            }
                        }

                        // keep the bytes after the last end marker for the next read
                        byte[] dddata = incomings.toByteArray();
                        ByteBuilder remaining = new ByteBuilder(0);

                        // When no end byte has arrived ei is -1, so copyLength is the whole buffer
                        // and the partial frame is kept; with ei 5 in 8 bytes, 2 bytes remain.
                        int copyLength = incomings.toByteArray().length - (ei + 1);

                        if (copyLength > 0) {
                            remaining.append(dddata, ei + 1, copyLength);
                        }
                        incomings = remaining;
                    } catch (Exception ex) {
                        Log.e("ex ", ex.getMessage());
                        break;
                    }
                }

                // The connection-lost notice (what 7) is shown only if login had succeeded and
                // stopSocketClient had not already cleared connected.
                running = false;
                if (connected) {
                    if (SipActivity.uiHandler != null) {
                        Message msg = new Message();
                        msg.obj = "您的連線已中斷...";
                        msg.what = 7;
                        SipActivity.uiHandler.sendMessage(msg);
                    }
                }
                connected = false;

            }

            // Final cleanup after the loop: close the socket and stop the heartbeat so no beats
            // are written to a dead link.
            try {

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

            } catch (Exception ignored) {

            }

            if (heartBeatThread != null) {
                heartBeatThread.stopHeartBeat();
                heartBeatThread = null;
            }

            connected = false;

            super.run();
        }
    }
}
