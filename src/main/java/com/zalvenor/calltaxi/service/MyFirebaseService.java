/*
 * Receives push messages, turns them into notifications and, by their category, into local
 * job-state changes. onMessageReceived copies the payload into a Bundle and raises a notification
 * when there is alert text. On a cancel, arrival or drop-off it updates a row in a per-phone
 * call-history table and resets the stored running job. It also tells the running app through
 * broadcasts and the static MapsActivity handler, and for cancels it sends a framed, encrypted
 * notice over the open NetworkService socket. SIP categories alert the user when the app is not in
 * front, save the call state and forward it to LinphoneService.
 */
package com.zalvenor.calltaxi.service;

import db.DatabaseHelper;
import app.taxi.net.SocketClientThread;
import app.util.AesCipher;
import app.util.AppUtils;
import app.util.MessageCodes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.MapsActivity;

import java.io.OutputStream;
import java.util.Map;

public class MyFirebaseService extends FirebaseMessagingService {
    /**
     * Frame delimiters put around each encrypted socket payload: the control characters with
     * values 2 and 4.
     */
    String startMarker = Character.toString((char)(byte)2);
    String endMarker = Character.toString((char)(byte)4);
    public MyFirebaseService() {
        super();
    }
    /**
     * Posts one notification under the given id, so a later message with the same id replaces the
     * one shown. On Android O and later the builder is bound to a high-importance channel, which
     * is created first.
     */
    private void showNotification(Context context, String messageBody, int id) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String titleFmt = context.getString(R.string.app_name);
        Intent intent = NetworkService.getLaunchIntent(this);
        // Android S and later require a mutability flag on a PendingIntent, so FLAG_IMMUTABLE is
        // used there; older releases get FLAG_ONE_SHOT, which lets the tap intent fire only once.
        PendingIntent pendingintent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String channelId = "CarStatus";
            builder = new NotificationCompat.Builder(context, channelId);
            String channelName = "推播通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(false);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);
        }else{
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon_logo_48);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.icon_logo_72);
        builder.setLargeIcon(icon);
        builder.setContentIntent(pendingintent);
        builder.setTicker(messageBody);
        builder.setContentTitle(titleFmt);
        builder.setContentText(messageBody);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        Notification notify = builder.build();
        notify.when = when;
        // The built flags are kept here and OR-ed back below, so the lights and auto-cancel flags
        // are added without dropping any flag the builder set.
        int notifFlag = notify.flags;
        notify.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
        notify.ledARGB = 0xFFFF0000;
        notify.ledOnMS = 300;
        notify.ledOffMS = 1000;
        notify.flags = notifFlag | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notify);
    }

    /**
     * Vibrates and plays a sound only when the app is not in front: when the context is null, the
     * foreground process name is empty, or it differs from this package name.
     */
    private void alertIfBackground(Context context) {
        boolean allow = true;
        if(context!=null){
            String pkn = context.getPackageName();
            String back_pkn = AppUtils.getForegroundProcessName(context);
            if(!back_pkn.equals("")&&pkn.equals(back_pkn))
                allow = true;
            else
                allow = false;
        }else allow = false;
        if(!allow){
            Vibrator myVibrator = (Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE);
            // Pattern of wait 100 ms, vibrate 800 ms, wait 100 ms, vibrate 800 ms; a repeat index
            // of -1 plays it once.
            myVibrator.vibrate(new long[] {100, 800, 100, 800}, -1);
            LinphoneService.playSound(context);
        }
    }
    /**
     * Saves the last SIP push (id as a string, job id and category) in its own preferences file.
     * commit writes synchronously, so the values are stored before the caller forwards the call.
     */
    private void saveSipState(int id, String jobID, String category){
        SharedPreferences sipSetting = getSharedPreferences("TaxiKingSip", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sipSetting.edit();
        editor.putString("ID", String.valueOf(id));
        editor.putString("JobID", jobID);
        editor.putString("Category", category);
        editor.commit();
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("MyFirebaseService", "onMessageReceived");
        // The history table is named after the phone number saved in preferences and falls back to
        // NetworkService.phoneNumber when none is saved, for example "CallHistory" followed by
        // that number.
        SharedPreferences preferences = getSharedPreferences("Account", MODE_PRIVATE);
        String phoneNumber = preferences.getString("PhoneNum", "");
        String priTableName = "CallHistory" + NetworkService.phoneNumber;
        if(!phoneNumber.equals(""))
            priTableName = "CallHistory" + phoneNumber;
        // Copies the data map into a Bundle, so the bundle can be logged and passed whole to the
        // handler in a SIP message.
        Bundle extras = new Bundle();
        Map<String, String> data = remoteMessage.getData();
        Log.e("MyFirebaseService", "size = "+data.keySet().size());
        for(String key: data.keySet()) {
            if(!extras.containsKey(key)) {
                extras.putString(key, String.valueOf(data.get(key)));
            }
        }
        final LinphoneService linphoneService = LinphoneService.getInstance();
        if(linphoneService!=null)
            linphoneService.sendShortcutBroadcast();
        try {
            for (String kk : extras.keySet()) {
                Log.e(kk, String.valueOf(extras.get(kk)));
            }
            // The notification id defaults to 80 when the payload has no id or a non-numeric one;
            // the parse error is logged and processing goes on.
            int id = 80;
            String message = "";
            Bundle bundle = extras;
            String jobID = "";
            String category = "";
            if(bundle.containsKey("id")) {
                try {
                    id = Integer.parseInt(bundle.getString("id"));
                } catch (NumberFormatException nfe) {
                    NetworkService.log("FCM id", nfe.getMessage());
                }
            }
            // A notification is shown only for a non-empty alert, but the category handling below
            // runs either way.
            if(bundle.containsKey("alert")) {
                message = bundle.getString("alert");
                if(!message.equals("")) {
                    Log.e("MyFirebaseService", bundle.getString("alert"));
                    showNotification(this, message, id);
                }
            }
            if(bundle.containsKey("jobID"))
                jobID = bundle.getString("jobID");
            else Log.e("MyFirebaseService", "none alert");
            String fleet = "";
            if(bundle.containsKey("Fleet"))
                fleet = bundle.getString("Fleet");
            String sipInfo = "";
            if(bundle.containsKey("SipAssignAddressInfo")) {
                sipInfo = bundle.getString("SipAssignAddressInfo");
            }
            // Payloads without a category end here, after the notification step.
            if(bundle.containsKey("category")) {
                category = bundle.getString("category");
                if(category.equals("DriverCancel")||category.equals("PassengerCancel")
                    ||category.equals("CenterCancel")) {
                    SharedPreferences runningJ = getSharedPreferences("RunningJob", MODE_PRIVATE);
                    String jbid = "";
                    if(runningJ.contains("JobID"))
                        jbid = runningJ.getString("JobID", "");
                    // A job id in the payload takes precedence over the one stored as the running
                    // job; if both are empty no row is updated.
                    if(!jobID.equals("")) jbid = jobID;
                    if(!jbid.equals("")) {
                        // The job id is quoted for SQL by doubling each single quote, so an id of
                        // O'1 becomes 'O''1'.
                        String sql = "UPDATE "+priTableName+" SET CurrStatus = '訂單取消' WHERE JobID = '"+jbid.replace("'", "''")+"'";
                        DatabaseHelper.execute(getApplicationContext(), sql);
                        DatabaseHelper.close();
                    }
                    // The running job is cleared even when no job id was known.
                    runningJ.edit().clear().commit();
                    SharedPreferences lastJob = getSharedPreferences("LastJob", MODE_PRIVATE);
                    String lastJobID = lastJob.getString("JobID", "");
                    if(!lastJobID.equals("")){
                        // When the canceled job is the last job, its score is set to "-1".
                        if(jbid.equals(lastJobID))
                            lastJob.edit().putString("Score", "-1").apply();
                    }
                    // The notice is written only while the client thread is reading. Write errors
                    // are logged and do not stop the broadcast and handler steps below.
                    if(NetworkService.clientThread!=null&&NetworkService.clientThread.isReading()) try {
                        // For example, category DriverCancel and job J1 give
                        // "%Act=DriverCancel^JobID=J1$". The leading % and trailing $ are removed
                        // before encryption, so only "Act=DriverCancel^JobID=J1" is encrypted and
                        // framed.
                        String body = "%Act="+category+"^JobID="+jbid+"$";
                        if(body.startsWith("%")||body.endsWith("$")) {
                            if (body.startsWith("%")) body = body.substring(1);
                            if (body.endsWith("$"))
                                body = body.substring(0, body.length() - 1);
                            // frame the encrypted payload between STX and EOT markers
                            body = startMarker + AesCipher.encrypt(body, null) + endMarker;
                        }
                        if(NetworkService.socket!=null) {
                            OutputStream output = NetworkService.socket.getOutputStream();
                            output.write(body.getBytes());
                        }
                    } catch (Exception wex) {
                        NetworkService.log("FCM write", wex.getMessage());
                    }
                    // The broadcast action is the package name plus "." plus the category, so
                    // receivers can listen for each kind of cancel separately.
                    String intentKey = getPackageName()+"."+category;
                    Intent intent = new Intent(intentKey);
                    Bundle bundc = new Bundle();
                    bundc.putString("JobID", jbid);
                    intent.putExtras(bundc);
                    sendBroadcast(intent);
                    // The handler is static and may be null when the map screen is not alive; the
                    // handler message then does not happen.
                    if(MapsActivity.handler!=null) {
                        Message msg = new Message();
                        msg.what = MessageCodes.JOB_CANCELED;
                        msg.arg1 = id;
                        msg.obj = message;
                        MapsActivity.handler.sendMessage(msg);
                    }
                }else if(category.equals("CarReach")){
                    SharedPreferences runningJob = getSharedPreferences("RunningJob", MODE_PRIVATE);
                    String jbid = "";
                    if(runningJob.contains("JobID"))
                        jbid = runningJob.getString("JobID", "");
                    // Here the stored running job is used only when the payload has no job id,
                    // which picks the same id as the cancel branch.
                    if(jobID.equals("")) jobID = jbid;
                    if(!jobID.equals("")) {
                        String sql = "UPDATE "+priTableName+" SET CurrStatus = '到達' WHERE JobID = '" + jobID.replace("'", "''") + "'";
                        DatabaseHelper.execute(getApplicationContext(), sql);
                        DatabaseHelper.close();
                    }
                    if(MapsActivity.handler!=null) {
                        MapsActivity.handler.sendEmptyMessage(MessageCodes.CAR_REACH);
                    }
                }else if(category.equals("ReachDst")){
                    SharedPreferences runningJob = getSharedPreferences("RunningJob", MODE_PRIVATE);
                    String jbid = "";
                    if(runningJob.contains("JobID"))
                        jbid = runningJob.getString("JobID", "");
                    if(!jobID.equals("")) jbid = jobID;
                    if(!jbid.equals("")) {
                        String sql = "UPDATE "+priTableName+" SET CurrStatus = '下車' WHERE JobID = '" + jbid.replace("'", "''") + "'";
                        DatabaseHelper.execute(getApplicationContext(), sql);
                        DatabaseHelper.close();
                    }
                    String intentKey = getPackageName()+".ReachDst";
                    Intent intent = new Intent(intentKey);
                    Bundle bundc = new Bundle();
                    bundc.putString("JobID", jbid);
                    intent.putExtras(bundc);
                    sendBroadcast(intent);
                    // The running job is cleared only when the handler exists, so without a live
                    // map screen the stored job survives this drop-off message.
                    if(MapsActivity.handler!=null) {
                        Message msg = new Message();
                        msg.what = MessageCodes.REACH_DST;
                        msg.obj = jbid;
                        msg.arg1 = id;
                        MapsActivity.handler.sendMessage(msg);
                        SharedPreferences rJob = getSharedPreferences("RunningJob", MODE_PRIVATE);
                        rJob.edit().clear().commit();
                    }
                }else if(category.equals("SipMessage")) {
                    if (MapsActivity.handler != null) {
                        Message msg = new Message();
                        msg.what = MessageCodes.SIP_MESSAGE;
                        // The handler receives the whole payload bundle, so it can read any keys
                        // the push carried.
                        msg.obj = bundle;
                        msg.arg1 = id;
                        MapsActivity.handler.sendMessage(msg);
                    }
                    alertIfBackground(getApplicationContext());
                }else if(category.equals("SipCall")){
                    alertIfBackground(getApplicationContext());
                    saveSipState(id, jobID, category);
                    // With the map screen alive the call goes straight to LinphoneService.
                    // Otherwise MapsActivity is started; NEW_TASK is required because a service
                    // has no activity task to start it in.
                    if (MapsActivity.handler != null) {
                        if(linphoneService != null)
                            linphoneService.forwardToSipActivity(jobID, "", "", true, sipInfo);
                    } else {
                        startActivity(new Intent(getApplicationContext(), MapsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        NetworkService.log("Send Message", "Handler null");
                    }
                }else if(category.equals("LostSipCall")) {
                    alertIfBackground(getApplicationContext());
                    saveSipState(id, jobID, category);
                    Context context = getApplicationContext();
                    // A lost call is forwarded only while the socket is connected and this package
                    // is the foreground process, using the same test as alertIfBackground.
                    if (NetworkService.isSocketConnected()) {
                        boolean allow = true;
                        if(context!=null){
                            String pkn = context.getPackageName();
                            String back_pkn = AppUtils.getForegroundProcessName(context);
                            if(!back_pkn.equals("")&&pkn.equals(back_pkn))
                                allow = true;
                            else
                                allow = false;
                        }else allow = false;
                        if(allow&&linphoneService != null)
                            linphoneService.forwardToSipActivity(jobID, "", "", true, sipInfo);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception in the category handling is caught and logged, so one bad payload does
            // not end the service; the steps before the failing line stay applied.
            NetworkService.log("FCM ex", ex.getMessage());
        }
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("MyFirebaseService", "token "+token);
        SharedPreferences pref = getSharedPreferences("FCM", Context.MODE_PRIVATE);
        // The newest token overwrites the previous one under registration_token.
        pref.edit().putString("registration_token", token).apply();
    }
}
