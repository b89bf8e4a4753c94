/*
 * Runs a screen that ties a text chat for one job to SIP voice calls, on top of the socket client
 * and Linphone core owned by LinphoneService. onCreate creates the static main-looper uiHandler
 * first, so that background threads and the service can post numbered messages (1 to 8) that drive
 * the chat list, dialogs and toasts. Startup resolves a socket address, starts the socket client
 * and a ConnectionWaitThread that reports a timeout back through the handler. A Linphone core
 * listener opens and closes a call dialog as call states change. The static instance, currentJobId
 * and uiHandler are shared with other code and are reset in onDestroy.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.MessageAdapter;

import app.util.SipStatusSync;
import app.util.TagClickListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorAdditionalInfo;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.obj.SlideUnlockView3;
import com.zalvenor.calltaxi.service.LinphoneService;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.linphone.core.AccountCreator;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/**
 * Only one live screen is tracked at a time: onCreate stores itself in instance and onDestroy
 * clears it, so getInstance returns null while no such screen exists.
 */
public class SipActivity extends BaseActivity {

    /**
     * Set at the end of view setup in onCreate and set back to null in onDestroy.
     */
    static SipActivity instance = null;

    /**
     * Static job id of the open chat room, compared with every incoming JobID in handleJobMessage
     * and switchJob. It is cut to its last 31 characters when it reaches 32 or more, and reset to
     * "" when the screen is destroyed.
     */
    public static String currentJobId = "";

    /**
     * Static, and built in onCreate on the main looper, so it is null until the first onCreate
     * runs. showChoices, switchJob and handleJobMessage check for null before posting to it.
     */
    public static Handler uiHandler;

    /**
     * Bundle of the current job: it comes from the launching intent and is replaced by switchJob.
     * It is handed to the service as pendingExtra whenever the socket client is restarted.
     */
    Bundle extras = null;
    Core core = null;
    CoreListenerStub coreListener = null;

    private EditText accountInput = null;
    EditText userInput = null;
    EditText passwordInput = null;
    EditText domainInput = null;
    Button loginButton = null;

    Button speakerButton = null;

    EditText inputText = null;
    Button callButton = null;
    Button sendButton = null;
    Button choicesButton = null;

    TextView titleText = null;
    ListView messageList = null;
    ImageView speechButton = null;
    ImageView scrollDownButton = null;

    /**
     * Chat rows: message 2 replaces the whole list with the server's MessageList, and message 3
     * appends one Bundle per new message.
     */
    List messages = new ArrayList();

    /**
     * Kept current by the scroll listener set in updateMessages. When true, a new message scrolls
     * the list to the end. When false, a message from someone else raises a toast instead.
     */
    boolean atBottom = false;

    /**
     * Address passed to startSocketClient. It is filled from SipStatusSync when empty, or from the
     * SipAssignAddressInfo key of a job bundle.
     */
    String assignAddress = "";

    /**
     * At most one wait thread runs: every place that starts one cancels and drops the previous one
     * first.
     */
    ConnectionWaitThread connectThread = null;

    /**
     * Key under which the playback gain in dB is stored as a string in the SipConfig preferences,
     * read when the call dialog opens and on each volume click.
     */
    String playbackGainKey = "PlaybackGainDb";

    TextView callStateText = null;
    TextView callerNumberText = null;
    TextView volumeText = null;
    Button fineVolumeDownButton = null;
    Button fineVolumeUpButton = null;
    Button coarseVolumeUpButton = null;
    Button coarseVolumeDownButton = null;
    SlideUnlockView3 acceptSlider = null;
    SlideUnlockView3 hangupSlider = null;

    /**
     * Non-null only while the call dialog is open. dismissCallDialog clears it together with
     * callStateText and the sliders.
     */
    AlertDialog callDialog = null;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    String wakeLockTag = "";
    SensorEventListener proximityListener = null;
    Toast toast = null;

    private ImageView registrationIcon;

    /**
     * Request code passed to the recogniser launch and checked again in onActivityResult to route
     * the spoken text.
     */
    private int speechRequestCode = 9000;

    /**
     * Holds the single running progress thread. startProgress replaces it, and stopProgress or
     * stopProgressIfMatch clear it.
     */
    TimedProgressThread progressThread = null;

    /**
     * The open picker dialog, if any. It is dismissed before a new one is built, so taps never
     * stack two pickers.
     */
    AlertDialog choiceDialog = null;

    /**
     * Called from onCreate and for handler message 1. It asks again for microphone permission if
     * needed, attaches the core listener once the core exists, and sets the speaker label from the
     * current AudioManager state.
     */
    private void refreshUi() {
        requestRecordAudioPermission();
        attachCoreListener();
        if (isSpeakerOn()) {
            this.speakerButton.setText("擴音:已開");
        } else {
            this.speakerButton.setText("擴音:已關");
        }
    }

    /**
     * Runs only on API 24 or later, where SensorEventCallback exists. The sensor manager and
     * sensor are looked up once, then a listener is built and registered. showCallDialog calls
     * this each time it builds the dialog, and releaseProximitySensor undoes it when the dialog
     * closes.
     */
    private void registerProximitySensor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.sensorManager == null) {
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            if (this.proximityListener != null) {
                this.sensorManager.unregisterListener(this.proximityListener);
            }
            this.proximityListener = new SensorEventCallback() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {
                    super.onAccuracyChanged(sensor, i);
                }

                @Override
                public void onFlushCompleted(Sensor sensor) {
                    super.onFlushCompleted(sensor);
                }

                @Override
                public void onSensorAdditionalInfo(SensorAdditionalInfo sensorAdditionalInfo) {
                    super.onSensorAdditionalInfo(sensorAdditionalInfo);
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // The first value is the distance reading. Anything from -4 to 4 counts as
                        // near, so a reading of 0.0 acquires the screen-off wake lock and a
                        // reading of 5.0 releases it. The null check on proximityWakeLock keeps
                        // repeated near readings from creating a second lock.
                        float f = event.values[0];

                        // something close to the sensor: turn the screen off while on a call
                        if (f >= -4.0f && f <= 4.0f) {
                            if (proximityWakeLock == null) {
                                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                                // The lock is only made when the device supports the proximity
                                // screen-off level. If it does not, the field stays null and the
                                // screen stays on.
                                if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                                    proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, wakeLockTag);
                                    proximityWakeLock.acquire();
                                }
                            }
                        } else {
                            if (proximityWakeLock != null) {
                                proximityWakeLock.release(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                                proximityWakeLock = null;
                            }
                        }
                    }
                    super.onSensorChanged(event);
                }
            };
            this.sensorManager.registerListener(this.proximityListener, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Null whenever no proximity wake lock is held. It is set by the sensor listener and cleared
     * on a far reading or in releaseProximitySensor.
     */
    PowerManager.WakeLock proximityWakeLock = null;

    /**
     * Only RECORD_AUDIO is checked. If it is already granted nothing is requested. Otherwise the
     * system prompt is shown with request code 0 and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestRecordAudioPermission() {
        ArrayList allPermissionsNeeded = new ArrayList();
        if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            allPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (allPermissionsNeeded.size() > 0) {
            // toArray fills the presized array, so the cast yields a String array of exactly the
            // missing permissions.
            String[] allPermissions = new String[allPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, (String[])allPermissionsNeeded.toArray(allPermissions), 0);
        }
    }

    /**
     * Posted to the main thread because the core listener calls it when a call ends. Clearing the
     * view fields makes later updateCallStateText runnables skip their update. The proximity
     * sensor is only released when a dialog was actually open.
     */
    private void dismissCallDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callDialog != null) {
                    callDialog.dismiss();
                    callDialog = null;

                    callStateText = null;
                    acceptSlider = null;
                    hangupSlider = null;

                    releaseProximitySensor();
                }
            }
        });
    }

    /**
     * The free-form language model suits dictated chat text. The result comes back to
     * onActivityResult under the same request code, which fills inputText.
     */
    private void startSpeechRecognition(int speechRequestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        this.openActivity(intent, speechRequestCode);
    }

    private boolean isSpeakerOn() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Lets service code reach the live screen; it returns null before onCreate and after
     * onDestroy.
     */
    public static SipActivity getInstance() {
        return instance;
    }

    /**
     * Builds a prompt for a message about a job other than the one open. Each field stays "" when
     * its key is absent, and String.valueOf turns any value into text. The prompt shows the
     * driver's CallNo and Message, and jobId is passed as the dialog tag.
     */
    private void showJobPrompt(Object obj) {
        String jobId = "";
        String actionBy = "";
        String message = "";
        String callNo = "";
        String passengerName = "";
        String passengerTitle = "";
        HashMap msg = (HashMap) obj;

        if (msg.containsKey("JobID")) {
            jobId = String.valueOf(msg.get("JobID"));
        }
        if (msg.containsKey("ActionBy")) {
            actionBy = String.valueOf(msg.get("ActionBy"));
        }
        if (msg.containsKey("Message")) {
            message = String.valueOf(msg.get("Message"));
        }
        if (msg.containsKey("CallNo")) {
            callNo = String.valueOf(msg.get("CallNo"));
        }
        if (msg.containsKey("PassengerName")) {
            passengerName = String.valueOf(msg.get("PassengerName"));
        }
        if (msg.containsKey("PassengerTitle")) {
            passengerTitle = String.valueOf(msg.get("PassengerTitle"));
        }

        // Copied into a final local so the click listener below can capture it.
        final String jobIdCopy = jobId;
        showTaggedDialog(R.drawable.dialog_icon_confirm, "", "司機 " + callNo + " 說:\r\n" + message, "切換到此任務", "關閉", new TagClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                String errorMessage = "";
                LinphoneService linphoneService = LinphoneService.getInstance();
                // If the socket is up, the service is asked for that job's messages. Otherwise
                // switchJob restarts the socket client with a bundle holding only JobID. With no
                // service, an error message is shown.
                if (linphoneService != null) {
                    if (linphoneService.isSocketConnected()) {
                        linphoneService.requestMessageForJob(jobIdCopy);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("JobID", jobIdCopy);
                        switchJob(bundle, "");
                    }
                } else {
                    errorMessage = "服務未啟動,請重開APP";
                }
                if (!errorMessage.equals("")) {
                    showMessage(errorMessage);
                }
            }
        }, null, false, jobId);
    }

    /**
     * Shown for handler message 7, which ConnectionWaitThread sends after a connection timeout.
     * Any BaseActivity prompt dialog is dismissed first, so the two never overlap.
     */
    private void showReconnectDialog(Object obj) {
        String resultMessage = String.valueOf(obj);
        if (this.promptDialog != null) {
            this.promptDialog.dismiss();
            this.promptDialog = null;
        }
        // Reconnecting repeats the startup sequence: resolve assignAddress if it is still empty,
        // hand extras to the service, restart the socket client, and replace the wait thread. The
        // other button finishes the screen.
        showConfirmDialog(R.drawable.dialog_icon_warning, "", resultMessage, "重新連線", "結束並離開", new TagClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LinphoneService linphoneService = LinphoneService.getInstance();
                if (linphoneService != null) {
                    if (assignAddress.equals("")) {
                        SipStatusSync sipStatusSync = new SipStatusSync(activity);
                        Bundle nowBundle = sipStatusSync.syncSingleBundle(extras);
                        if (nowBundle.containsKey("SipAssignAddressInfo")) {
                            assignAddress = nowBundle.getString("SipAssignAddressInfo");
                        }
                    }
                    linphoneService.pendingExtras = extras;
                    linphoneService.startSocketClient(assignAddress);
                    if (connectThread != null) {
                        connectThread.cancel();
                        connectThread = null;
                    }
                    connectThread = new ConnectionWaitThread();
                    connectThread.start();
                }
            }
        }, new TagClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                finish();
            }
        });
    }

    /**
     * Undoes registerProximitySensor and releases any held screen-off lock. It applies only on API
     * 24 or later, the same range in which the sensor was registered.
     */
    private void releaseProximitySensor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.proximityListener);
            }
            if (this.proximityWakeLock != null) {
                this.proximityWakeLock.release(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                this.proximityWakeLock = null;
            }
        }
    }

    /**
     * Handles two message codes. Code 2 is a state snapshot whose keys set the title, title
     * colour, enabled state of the input controls and the whole message list. Code 3 carries one
     * new chat message, which is appended. Whatever the code, it ends by (re)installing the scroll
     * listener that keeps atBottom current.
     */
    private void updateMessages(Message msg) {
        int what = msg.what;
        NetworkService.log("What", String.valueOf(what));

        Object obj = msg.obj;

        if (what == 2) {
            if (obj instanceof HashMap) {
                HashMap hashMap = (HashMap)obj;
                Iterator it = hashMap.keySet().iterator();
                while (it.hasNext()) {

                    String key = (String)it.next();
                    Object value = hashMap.get(key);
                    // String values configure the header and controls, and each one is also
                    // logged. Any non-string value is only checked for the MessageList key.
                    if (value instanceof String) {
                        String stringValue = String.valueOf(value);
                        if (key.equals("MessageTitle")) {
                            this.titleText.setText(stringValue);
                        } else if (key.equals("MessageTitleTextColor")) {
                            // "r,g,b" or "a,r,g,b"
                            String[] argbValues = stringValue.split(",", -1);
                            int alpha, red, green, blue;
                            if (argbValues.length == 3) {
                                alpha = 255;
                                red = Integer.parseInt(argbValues[0]);
                                green = Integer.parseInt(argbValues[1]);
                                blue = Integer.parseInt(argbValues[2]);
                            } else {
                                if (argbValues.length == 4) {
                                    alpha = Integer.parseInt(argbValues[0]);
                                    red = Integer.parseInt(argbValues[1]);
                                    green = Integer.parseInt(argbValues[2]);
                                    blue = Integer.parseInt(argbValues[3]);
                                } else {
                                    alpha = 255;
                                    red = 255;
                                    green = 255;
                                    blue = 255;
                                }
                            }
                            int color = Color.argb(alpha, red, green, blue);
                            this.titleText.setTextColor(color);
                        } else if (key.equals("ButtonEnableStatus")) {
                            // Boolean.parseBoolean is true only for "true" in any letter case, so
                            // any other text disables all five input controls together.
                            boolean status = Boolean.parseBoolean(stringValue);
                            this.choicesButton.setEnabled(status);
                            this.sendButton.setEnabled(status);
                            this.callButton.setEnabled(status);
                            this.speechButton.setEnabled(status);
                            this.inputText.setEnabled(status);
                        }

                        NetworkService.log(key, stringValue);

                    } else {
                        if (key.equals("MessageList")) {
                            // The server's list replaces the local one outright. ReadedList, when
                            // present, gives the adapter the read state, and the selection jumps
                            // to the last row.
                            messages = (List)value;
                            MessageAdapter messageAdapter = new MessageAdapter(activity, messages);
                            if (hashMap.containsKey("ReadedList")) {
                                List readedList = (List)hashMap.get("ReadedList");
                                messageAdapter.setAllMessages(readedList);
                            }
                            this.messageList.setAdapter(messageAdapter);
                            this.messageList.setSelection(messages.size() - 1);
                        }
                    }
                }
            }
        } else if (what == 3 && obj instanceof HashMap) {
            // Only String values are copied into the Bundle; values of other types are dropped
            // from the appended row.
            HashMap message = (HashMap)obj;

            Bundle bundle = new Bundle();
            Iterator it = message.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                Object value = message.get(key);
                if (value instanceof String) {
                    String stringValue = String.valueOf(value);
                    bundle.putString(key, stringValue);
                }
            }
            this.messages.add(bundle);
            this.messageList.invalidateViews();

            // When the user is at the bottom the list follows new messages. Otherwise a message
            // from another user only raises a toast, while the user's own message still jumps to
            // the end. A message without ActionBy does neither.
            if (this.atBottom) {
                this.messageList.setSelection(this.messages.size() - 1);
            } else {
                if (bundle.containsKey("ActionBy")) {
                    String actionBy = bundle.getString("ActionBy");
                    if (!actionBy.equals(LinphoneService.appType)) {
                        Toast.makeText(this.activity, "有新訊息", Toast.LENGTH_SHORT).show();
                    } else {
                        this.messageList.setSelection(this.messages.size() - 1);
                    }
                }

            }
        }

        // The listener is replaced on every update. When the user is scrolled to the end it sets
        // atBottom and hides the scroll-down button: for example, 20 items, first visible 15 and 5
        // visible means 15 + 5 = 20, so atBottom is true.
        this.messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                atBottom = false;
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    atBottom = true;
                    scrollDownButton.setVisibility(View.GONE);
                } else {
                    scrollDownButton.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
    }

    /**
     * Handles handler message 8. It only has an effect after message 2 has installed a
     * MessageAdapter; before that the adapter check fails and the read list is ignored.
     */
    private void applyReadStatus(Object msg) {
        if (msg instanceof HashMap) {
            HashMap hashMap = (HashMap)msg;
            if (hashMap.containsKey("ReadedList")) {
                List readedList = (List)hashMap.get("ReadedList");
                Object obj = this.messageList.getAdapter();
                if (obj instanceof MessageAdapter) {
                    MessageAdapter messageAdapter = (MessageAdapter)obj;
                    messageAdapter.setAllMessages(readedList);
                    this.messageList.invalidateViews();
                }
            }
        }
    }

    /**
     * Switching the speaker on only flips the speakerphone. Switching it off also routes audio to
     * the earpiece, points the volume keys at the voice-call stream and sets the in-call audio
     * mode.
     */
    private void setSpeakerphone(boolean turnOn) {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (turnOn) {
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * Called by the core listener for an incoming call and for an outgoing call in progress. It
     * first stops any dialing progress dialog, then on the main thread rebuilds the call dialog
     * from scratch, replacing any dialog already open, and binds its views to fields.
     */
    private void showCallDialog(final Call.State callState) {
        stopProgress();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    registerProximitySensor();
                    if (callDialog != null) {
                        callDialog.dismiss();
                        callDialog = null;
                    }

                    View v = LayoutInflater.from(activity).inflate(R.layout.dialog_sip_call, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(v);

                    callStateText = (TextView)v.findViewById(R.id.sip_call_state);
                    callerNumberText = (TextView)v.findViewById(R.id.sip_caller_number);
                    volumeText = (TextView)v.findViewById(R.id.sip_volume_text);
                    fineVolumeDownButton = (Button)v.findViewById(R.id.sip_fine_volume_down);
                    fineVolumeUpButton = (Button)v.findViewById(R.id.sip_fine_volume_up);
                    coarseVolumeUpButton = (Button)v.findViewById(R.id.sip_coarse_volume_up);
                    coarseVolumeDownButton = (Button)v.findViewById(R.id.sip_coarse_volume_down);

                    acceptSlider = (SlideUnlockView3)v.findViewById(R.id.sip_accept_slider);
                    hangupSlider = (SlideUnlockView3)v.findViewById(R.id.sip_hangup_slider);

                    SharedPreferences sharedPreferences = getSharedPreferences("SipConfig", Context.MODE_PRIVATE);

                    // The stored gain defaults to "0.0". A non-negative value gets a leading plus,
                    // so a stored "2.5" is shown as "+2.5".
                    String gain = sharedPreferences.getString(playbackGainKey, "0.0");
                    double gainValue = Double.parseDouble(gain);
                    if (gainValue + gainValue >= 0) {
                        gain = "+" + String.valueOf(gain);
                    }

                    volumeText.setText("音量調節 " + gain);

                    // each button's label is the gain step in dB
                    View.OnClickListener volumeOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v instanceof Button) {
                                Core core = LinphoneService.getCore();

                                if (core != null) {
                                    Button button = (Button)v;
                                    String text = button.getText().toString();
                                    SharedPreferences sharedPreferences = getSharedPreferences("SipConfig", Context.MODE_PRIVATE);
                                    String originalGain = sharedPreferences.getString(playbackGainKey, "0.0");
                                    double off = Double.parseDouble(text);
                                    double newGain = Double.parseDouble(originalGain) + off;
                                    newGain = Math.round(newGain * 100d) / 100d;
                                    if (Math.abs(newGain) <= 10) {
                                        core.setPlaybackGainDb((float)newGain);
                                        String strGain = String.valueOf(newGain);
                                        SharedPreferences.Editor configEditor = sharedPreferences.edit();
                                        configEditor.putString(playbackGainKey, strGain);
                                        configEditor.commit();

                                        if (newGain >= 0) {
                                            strGain = "+" + strGain;
                                        }
                                        volumeText.setText("音量調節 " + strGain);
                                    }
                                }
                            }
                        }
                    };

                    fineVolumeDownButton.setOnClickListener(volumeOnClickListener);
                    fineVolumeUpButton.setOnClickListener(volumeOnClickListener);
                    coarseVolumeUpButton.setOnClickListener(volumeOnClickListener);
                    coarseVolumeDownButton.setOnClickListener(volumeOnClickListener);

                    // This dialog's own speaker button, which shadows the field of the same name.
                    // It toggles the same way as the main screen's button, using the label's last
                    // character to tell whether the speaker is off.
                    Button speakerButton = (Button)v.findViewById(R.id.sip_speaker_button);
                    speakerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (speakerButton.getText().toString().endsWith("關")) {
                                setSpeakerphone(true);
                                speakerButton.setText("擴音:已開");
                            } else {
                                setSpeakerphone(false);
                                speakerButton.setText("擴音:已關");
                            }
                        }
                    });

                    if (isSpeakerOn()) {
                        speakerButton.setText("擴音:已開");
                    } else {
                        speakerButton.setText("擴音:已關");
                    }

                    // The accept slider is only visible for an incoming call. Outgoing calls get
                    // just the hang-up slider.
                    acceptSlider.setVisibility(View.GONE);
                    if (callState == Call.State.IncomingReceived) {
                        acceptSlider.setVisibility(View.VISIBLE);
                    }

                    // The state text comes from the listener, which posts its update after this
                    // runnable; the handler runs posts in order, so that update reaches the new
                    // dialog.

                    // Accepting answers the core's current call with video disabled, then hides
                    // the slider so it cannot be used twice. When the core has no calls, a message
                    // says there is nothing to answer.
                    acceptSlider.setUnlockListener(new SlideUnlockView3.SlideUnlockListener() {
                        @Override
                        public void onUnlock() {
                            Core core = LinphoneService.getCore();
                            if (core.getCallsNb() > 0) {
                                Call call = core.getCurrentCall();
                                CallParams params = core.createCallParams(call);
                                params.enableVideo(false);
                                if (call != null) {
                                    call.acceptWithParams(params);
                                }
                                acceptSlider.setVisibility(View.INVISIBLE);
                            } else {
                                showMessage("無來電可接聽");
                            }
                        }
                        @Override
                        public void onCancel() {

                        }
                    });

                    // Hanging up terminates the current call. The dialog itself closes later, when
                    // the listener sees End, Error or Released and calls dismissCallDialog.
                    hangupSlider.setUnlockListener(new SlideUnlockView3.SlideUnlockListener() {
                        @Override
                        public void onUnlock() {
                            Core core = LinphoneService.getCore();
                            if (core.getCallsNb() > 0) {
                                Call call = core.getCurrentCall();
                                CallParams params = core.createCallParams(call);
                                if (call != null) {
                                    call.terminate();
                                }
                            } else {
                                showMessage("無來電可掛斷");
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    // Touching outside does not close it, so the dialog only goes away through
                    // dismissCallDialog or when the next showCallDialog replaces it.
                    callDialog = builder.create();
                    callDialog.setCanceledOnTouchOutside(false);
                    // swallow the back key so the call dialog stays open
                    callDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                return true;
                            }
                            return false;
                        }
                    });
                    callDialog.show();
                } catch (Exception ex) {
                    NetworkService.log("AddDialog ex", ex.getMessage());
                }
            }
        });
    }

    /**
     * Maps registration states to icons. None and Cleared share one icon, and a state without a
     * case leaves the icon as it was.
     */
    private void updateRegistrationIcon(RegistrationState state) {
        switch (state) {
            case Ok:
                this.registrationIcon.setImageResource(R.drawable.sip_state_ok);
                break;
            case None:
            case Cleared:
                this.registrationIcon.setImageResource(R.drawable.sip_state_none);
                break;
            case Failed:
                this.registrationIcon.setImageResource(R.drawable.sip_state_failed);
                break;
            case Progress:
                this.registrationIcon.setImageResource(R.drawable.sip_state_progress);
                break;
        }
    }

    /**
     * Posted, so it can be called from core callbacks. It does nothing once the dialog or its
     * state view has been cleared. The two early outgoing states, and any state not listed, set an
     * empty text.
     */
    private void updateCallStateText(final Call.State callState) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callDialog != null && callStateText != null) {
                    String text = "";
                    if (callState == Call.State.IncomingReceived) {
                        text = "來電";
                    } else if (callState == Call.State.OutgoingInit) {
                        text = "";
                    } else if (callState == Call.State.OutgoingProgress) {
                        text = "";
                    } else if (callState == Call.State.OutgoingRinging) {
                        text = "響鈴中";
                    } else if (callState == Call.State.Connected || callState == Call.State.StreamsRunning) {
                        text = "通話中";
                    }
                    callStateText.setText(text);
                }
            }
        });

    }

    /**
     * Cancels the progress thread, which also posts dismissal of its dialog, then drops the
     * reference.
     */
    public void stopProgress() {
        if (this.progressThread != null) {
            this.progressThread.cancel();
            this.progressThread = null;
        }
    }

    /**
     * Only stops the progress if it was started with the same key, for example "SipCallWithJobID"
     * from the call button. Any other key leaves it running.
     */
    public void stopProgressIfMatch(String keyword) {
        if (this.progressThread != null) {
            if (this.progressThread.cancelIfKey(keyword)) {
                this.progressThread = null;
            }
        }
    }

    /**
     * Adds the listener to the core at most once per screen, because coreListener is only built
     * while null. If the service has no core yet nothing happens, and a later refreshUi (handler
     * message 1) tries again.
     */
    public void attachCoreListener() {
        core = LinphoneService.getCore();
        if (core != null) {
            if (coreListener == null) {
                this.coreListener = new CoreListenerStub() {
                    @Override
                    public void onCallStateChanged(Core core, Call call, Call.State callState, String s) {
                        NetworkService.log("onCallStateChanged", core.toString());
                        NetworkService.log("onCallStateChanged", call.toString());
                        NetworkService.log("onCallStateChanged", callState.toString());
                        NetworkService.log("onCallStateChanged", s.toString());

                        // Only an incoming call and an outgoing call in progress open the dialog.
                        // Error, End and Released close it. Every other state only changes the
                        // state text through the call after the chain.
                        if (callState == Call.State.IncomingReceived) {
                            showCallDialog(callState);
                        } else if (callState == Call.State.OutgoingInit) {

                        } else if (callState == Call.State.OutgoingProgress) {
                            showCallDialog(callState);
                        } else if (callState == Call.State.OutgoingRinging) {

                        } else if (callState == Call.State.Connected || callState == Call.State.StreamsRunning) {

                        } else if (callState == Call.State.Paused) {

                        } else if (callState == Call.State.Resuming) {

                        } else if (callState == Call.State.Referred) {

                        } else if (callState == Call.State.Error) {
                            dismissCallDialog();

                        } else if (callState == Call.State.End) {
                            dismissCallDialog();
                        } else if (callState == Call.State.PausedByRemote) {

                        } else if (callState == Call.State.UpdatedByRemote) {

                        } else if (callState == Call.State.IncomingEarlyMedia) {

                        } else if (callState == Call.State.Updating) {

                        } else if (callState == Call.State.Released) {
                            dismissCallDialog();

                        } else if (callState == Call.State.EarlyUpdatedByRemote) {

                        } else if (callState == Call.State.EarlyUpdating) {

                        }

                        updateCallStateText(callState);
                    }

                    @Override
                    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState registrationState, String s) {
                        updateRegistrationIcon(registrationState);
                    }
                };
                core.addListener(this.coreListener);
            }
        }
    }

    /**
     * Must touch views on the main thread, so a call from another thread is reposted to uiHandler
     * and silently dropped if the handler does not exist yet. An empty string hides the button.
     * Otherwise the button opens a picker of the semicolon-separated items: "A;B;C" lists three,
     * and picking one fills the input box without sending it.
     */
    public void showChoices(final String choices) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (choices.equals("")) {
                this.choicesButton.setVisibility(View.GONE);
            } else {
                this.choicesButton.setVisibility(View.VISIBLE);
                this.choicesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (choiceDialog != null) {
                            choiceDialog.dismiss();
                            choiceDialog = null;
                        }
                        final String[] items = choices.split(";");
                        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, items);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String item = items[which];
                                inputText.setText(item);
                            }
                        });
                        builder.setTitle("請選擇");
                        choiceDialog = builder.show();

                    }
                });
            }
        } else {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showChoices(choices);
                    }
                });
            }
        }
    }

    /**
     * Makes the given bundle the current job and reconnects with it. The JobID of the bundle is
     * read with getString, so bd is expected to carry one.
     */
    public void switchJob(final Bundle bd, final String message) {
        // extras is assigned before the thread check, so it also changes on the calling thread
        // before any repost runs.
        this.extras = bd;
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            LinphoneService linphoneService = LinphoneService.getInstance();
            if (linphoneService != null) {
                String oldJobId = currentJobId;
                String newJobId = bd.getString("JobID");

                // On a real job change the new id is stored and a yellow room-switch toast is
                // queued as handler message 5. The same id only refreshes the connection.
                if (!oldJobId.equals(newJobId)) {
                    currentJobId = newJobId;

                    Message msg = new Message();
                    msg.obj = "\r\n  切換聊天室  \r\n";
                    msg.what = 5;
                    uiHandler.sendMessage(msg);
                }

                if (this.extras.containsKey("SipAssignAddressInfo")) {
                    this.assignAddress = this.extras.getString("SipAssignAddressInfo");
                }

                // keep only the last 31 characters of a long job id
                if (currentJobId.length() >= 32) {
                    currentJobId = currentJobId.substring(currentJobId.length() - 31);
                }

                // The socket client is restarted with the new bundle as pendingExtra. The prompt
                // dialog is closed, and a fresh wait thread replaces the old one to watch for the
                // connection.
                linphoneService.pendingExtras = bd;
                linphoneService.startSocketClient(assignAddress);
                if (this.promptDialog != null) {
                    this.promptDialog.dismiss();
                    this.promptDialog = null;
                }
                if (this.connectThread != null) {
                    this.connectThread.cancel();
                    this.connectThread = null;
                }
                this.connectThread = new ConnectionWaitThread();
                this.connectThread.start();
            }

            // The caller's message is shown as a yellow toast even when the service is absent.
            if (!message.equals("")) {
                showToast(message, Color.YELLOW);
            }
        } else {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchJob(bd, message);
                    }
                });
            }
        }
    }

    /**
     * Only one progress dialog runs at a time: the old thread is cancelled first. The key lets
     * stopProgressIfMatch stop only the progress it belongs to.
     */
    public void startProgress(String key, String message) {
        if (this.progressThread != null) {
            this.progressThread.cancel();
            this.progressThread = null;
        }
        this.progressThread = new TimedProgressThread(activity, message);
        this.progressThread.setKey(key);
        this.progressThread.start();
    }

    /**
     * Routes a message pushed for a job. A different job raises the switch prompt. A map holding
     * only JobID asks the service for that job's messages. Anything else is appended to the chat
     * as a code 3 message, calling updateMessages directly because this already runs on the main
     * thread.
     */
    public void handleJobMessage(final HashMap jobMessage) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            LinphoneService linphoneService = LinphoneService.getInstance();
            if (linphoneService != null && jobMessage.containsKey("JobID")) {
                String jobId = String.valueOf(jobMessage.get("JobID"));
                if (!currentJobId.equals(jobId)) {
                    showJobPrompt(jobMessage);
                } else if (jobMessage.keySet().size() == 1) {
                    // only a job id: ask the service for that job's messages
                    linphoneService.requestMessageForJob(jobId);
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = jobMessage;
                    updateMessages(msg);
                }
            }
        } else {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleJobMessage(jobMessage);
                    }
                });
            }
        }
    }

    /**
     * Shows a loading indicator while waiting for LinphoneService's socket to connect. It polls
     * once a second after a 500 ms pause. If the socket connects at 3.2 s, the next poll sees it
     * and the loop ends. Past 15000 ms it stops the socket client and posts handler message 7,
     * which opens the reconnect dialog.
     */
    class ConnectionWaitThread extends Thread {
        volatile boolean running = true;

        public ConnectionWaitThread() {
            // Construction already posts dismissal of the BaseActivity prompt dialog, so creating
            // the thread clears any prompt even before start.
            SipActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (promptDialog != null) {
                        promptDialog.dismiss();
                        promptDialog = null;
                    }
                }
            });
        }

        /**
         * Clears the flag the loop checks, so the loop ends within about one second. It also hides
         * the loading indicator at once.
         */
        public void cancel() {
            this.running = false;
            SipActivity.this.dismissProgressDialog();
        }

        @Override
        public void run() {
            if (!this.running) return;
            SipActivity.this.showProgressDialog("連線中", "請稍後...");
            try {
                Thread.sleep(500);
            } catch (Exception ex) {}
            Calendar begin = Calendar.getInstance();

            // wait up to 15 seconds for the socket to connect
            while (this.running) {
                LinphoneService linphoneService = LinphoneService.getInstance();
                // A missing service ends the wait as well, so the timeout branch below always has
                // a service to stop.
                if (linphoneService == null || linphoneService.isSocketConnected()) {
                    break;
                }

                Calendar now = Calendar.getInstance();
                if (now.getTimeInMillis() - begin.getTimeInMillis() >= 15000) {
                    linphoneService.stopSocketClient();
                    Message message = new Message();
                    message.obj = "連線逾時...";
                    message.what = 7;
                    SipActivity.uiHandler.sendMessage(message);
                    break;

                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
            }
            if (this.running) {
                SipActivity.this.dismissProgressDialog();
            }
        }
    }

    /**
     * Shows a modal progress dialog and closes it after the service's clientCallingTimeoutSec, or
     * after 15 seconds when there is no service. On timeout a message is shown. cancel, a matching
     * cancelIfKey, or the owner finishing ends the wait earlier. The dialog is created and closed
     * only through posts to uiHandler.
     */
    class TimedProgressThread extends Thread {
        volatile boolean running = true;
        com.zalvenor.calltaxi.activity.BaseActivity owner;
        String message;
        String key = "";
        private Object lock = new Object();
        private ProgressDialog progressDialog = null;

        public TimedProgressThread(com.zalvenor.calltaxi.activity.BaseActivity ctx, String message) {
            this.owner = ctx;
            this.message = message;
        }

        /**
         * Posted to the main thread. It closes the dialog only while it is showing, and any
         * exception from dismissing it is swallowed.
         */
        private void dismissProgress() {
            SipActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            });


        }

        /**
         * Replaces any dialog still showing with a new one that cannot be closed from outside.
         */
        private void showProgress(String message) {
            SipActivity.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            progressDialog = new ProgressDialog(owner);
                            progressDialog.setTitle("通知");
                            progressDialog.setMessage(message);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            // Returns true for every key, including back, so the user cannot close
                            // the dialog; only the thread's own dismissal removes it.
                            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    return true;
                                }

                            });
                        } catch (Exception ex) {

                        }

                    }
                }
            });


        }

        public void setKey(String key) {
            this.key = key;
        }

        public void cancel() {
            this.running = false;
            dismissProgress();
        }

        /**
         * Returns whether the key matched. Only a match stops the thread and closes its dialog, so
         * a caller holding a different key leaves the dialog running.
         */
        public boolean cancelIfKey(String key) {
            if (this.key.equals(key)) {
                this.running = false;
                dismissProgress();
            }
            return this.key.equals(key);
        }

        @Override
        public void run() {
            super.run();
            if (!this.running) return;

            // Fallback timeout in seconds when the service is not running. Otherwise the service's
            // calling timeout is used.
            int timeout = 15;
            LinphoneService linphoneService = LinphoneService.getInstance();
            if (linphoneService != null) {
                timeout = linphoneService.clientCallingTimeoutSec;
            }
            showProgress(this.message);

            Calendar from = Calendar.getInstance();

            while (this.running) {
                if (this.owner == null || this.owner.isFinishing()) {
                    break;
                }

                Calendar to = Calendar.getInstance();
                // The elapsed time in milliseconds is compared with timeout * 1000: with the
                // 15-second fallback, the dialog times out on the first poll at or past 15000 ms.
                float sec = to.getTimeInMillis() - from.getTimeInMillis();
                if (sec >= (timeout * 1000)) {
                    this.dismissProgress();
                    showMessage("操作逾時");
                    running = false;
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {

                }
            }

            // Still running here means the loop ended because the owner was finishing, so the
            // dialog is closed. After cancel or a timeout, the dialog has already been dismissed.
            if (this.running) {
                this.dismissProgress();
            }
        }
    }


    /**
     * Only a successful result for the speech request code is used. The first entry in
     * EXTRA_RESULTS, the recogniser's top match, replaces the input text, and the cursor is put at
     * its end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            EditText targetInput = null;
            if (requestCode == this.speechRequestCode) {
                targetInput = this.inputText;
            }

            if (targetInput != null) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spokenText = results.get(0);
                targetInput.setText(spokenText);
                targetInput.setSelection(spokenText.length());
            }
        }
    }

    /**
     * The order matters: views and the instance come first, then uiHandler is created before
     * anything can post to it. Listeners and saved credentials follow. Then the job id is read
     * from the intent, the socket client is started with its wait thread, and the UI is refreshed.
     * The job id is trimmed last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip);
        initActivity();
        instance = this;
        NetworkService.log("SipActivity", "onCreate");

        // Message codes: 1 refreshes the UI, 2 and 3 update the chat list, 4 shows a message, 5
        // shows a yellow toast, 6 opens the job-switch prompt, 7 opens the reconnect dialog and 8
        // applies read status. Any other code is ignored.
        SipActivity.uiHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1:
                        refreshUi();
                        break;

                    case 2: {
                        SipActivity.this.updateMessages(msg);
                        break;
                    }
                    case 3: {
                        SipActivity.this.updateMessages(msg);
                        break;
                    }
                    case 4: {
                        SipActivity.this.showMessage(String.valueOf(msg.obj));
                        break;
                    }
                    case 5: {
                        SipActivity.this.showToast(String.valueOf(msg.obj), Color.YELLOW);
                        break;
                    }
                    case 6: {
                        showJobPrompt(msg.obj);
                        break;
                    }

                    case 7: {
                        showReconnectDialog(msg.obj);
                        break;
                    }

                    case 8: {
                        applyReadStatus(msg.obj);
                        break;
                    }
                }
            }
        };

        this.titleText = (TextView)findViewById(R.id.sip_title);
        this.messageList = (ListView)findViewById(R.id.sip_message_list);

        this.speechButton = (ImageView)findViewById(R.id.sip_speech_button);
        this.scrollDownButton = (ImageView)findViewById(R.id.sip_scroll_down);

        this.speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechRecognition(speechRequestCode);
            }
        });

        // Jumps to the last row only when there are messages; with an empty list nothing happens.
        this.scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messages != null) {
                    if (messages.size() > 0) {
                        messageList.smoothScrollBy(0, 0);
                        messageList.setSelection(messages.size() - 1);
                    }
                }
            }
        });

        this.registrationIcon = (ImageView)findViewById(R.id.sip_registration_icon);

        this.accountInput = (EditText)findViewById(R.id.sip_account_input);
        this.speakerButton = (Button)findViewById(R.id.sip_speaker_button);

        // Toggles by the current label: a label ending in the off character turns the speaker on;
        // any other label turns it off and routes audio to the earpiece.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speakerButton.getText().toString().endsWith("關")) {
                    setSpeakerphone(true);
                    speakerButton.setText("擴音:已開");
                } else {
                    setSpeakerphone(false);
                    speakerButton.setText("擴音:已關");
                }
            }
        });

        this.userInput = (EditText)findViewById(R.id.sip_user_input);
        this.passwordInput = (EditText)findViewById(R.id.sip_password_input);
        this.domainInput = (EditText)findViewById(R.id.sip_domain_input);
        this.loginButton = (Button)findViewById(R.id.sip_login_button);

        this.inputText = (EditText)findViewById(R.id.sip_input_text);
        this.callButton = (Button)findViewById(R.id.sip_call_button);
        this.sendButton = (Button)findViewById(R.id.sip_send_button);
        this.choicesButton = (Button)findViewById(R.id.sip_choices_button);


        // Needs a connected socket. It starts the dialing progress under the key
        // "SipCallWithJobID" and gives the service a bundle of the current job and this user. The
        // progress ends when the call dialog appears (showCallDialog calls stopProgress), when the
        // key is matched, or on timeout.
        this.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errorMessage = "";
                LinphoneService linphoneService = LinphoneService.getInstance();
                if (linphoneService != null) {
                    if (linphoneService.isSocketConnected()) {
                        startProgress("SipCallWithJobID", "撥號中,請稍後...");
                        Bundle bd = new Bundle();
                        bd.putString("JobID", currentJobId);
                        bd.putString("ActionBy", LinphoneService.appType);
                        linphoneService.pendingExtras = bd;
                        linphoneService.sendSipCallWithJob();
                    } else {
                        errorMessage = "斷線,等待重連...";
                    }
                } else {
                    errorMessage = "服務未啟動,請重開APP";
                }
                if (!errorMessage.equals("")) {
                    showMessage(errorMessage);
                }
            }
        });

        // Empty input is ignored. The box is cleared only after the text has been handed to a
        // connected socket, so text typed while disconnected stays in the box.
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = inputText.getText().toString();
                if (!message.equals("")) {
                    String errorMessage = "";
                    LinphoneService linphoneService = LinphoneService.getInstance();
                    if (linphoneService != null) {
                        if (linphoneService.isSocketConnected()) {
                            linphoneService.sendChatMessage(message);
                            inputText.setText("");
                        } else {
                            errorMessage = "服務未啟動,請重開APP";
                        }
                    } else {
                        errorMessage = "Service未啟動";
                    }
                    if (!errorMessage.equals("")) {
                        showMessage(errorMessage);
                    }
                }
            }
        });

        // Prefills the SIP login fields from the TaxiKingSip preferences, with built-in defaults
        // for keys never saved. The login button writes the same three keys back.
        SharedPreferences sharedPreferences = getSharedPreferences("TaxiKingSip", Context.MODE_PRIVATE);
        String user = sharedPreferences.getString("User", "556");
        String domain = sharedPreferences.getString("Domain", "203.0.113.10:5263");
        String password = sharedPreferences.getString("Password", "YOUR_SIP_PASSWORD");
        this.userInput.setText(user);
        this.domainInput.setText(domain);
        this.passwordInput.setText(password);

        // Before registering, the icon is set to the same image that updateRegistrationIcon uses
        // for Failed. The registration callback replaces it as the state changes.
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrationIcon.setImageResource(R.drawable.sip_state_failed);
                String username = userInput.getText().toString();

                String domain = domainInput.getText().toString();
                String password = passwordInput.getText().toString();

                // Old proxy configs are cleared before a UDP proxy config is built from the
                // entered username, domain and password and made the default. The fields are saved
                // to preferences on every attempt.
                LinphoneService.getCore().clearProxyConfig();
                AccountCreator accountCreator = LinphoneService.getCore().createAccountCreator(null);

                accountCreator.setUsername(username);
                accountCreator.setDomain(domain);
                accountCreator.setPassword(password);

                SharedPreferences sharedPreferences = getSharedPreferences("TaxiKingSip", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("User", username);
                editor.putString("Domain", domain);
                editor.putString("Password", password);
                editor.commit();

                accountCreator.setTransport(TransportType.Udp);
                ProxyConfig proxyConfig = accountCreator.createProxyConfig();

                LinphoneService.getCore().setDefaultProxyConfig(proxyConfig);
            }
        });

        // The launching intent may carry no extras. Then currentJobId keeps its static value and
        // extras stays null when passed to SipStatusSync and the service.
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("JobID")) {
                currentJobId = extras.getString("JobID");
            }
        }

        // The same connect sequence as the reconnect dialog: resolve the address once, hand over
        // the job bundle, start the socket client and replace the wait thread. Without a service
        // nothing connects.
        LinphoneService linphoneService = LinphoneService.getInstance();
        if (linphoneService != null) {
            if (assignAddress.equals("")) {
                SipStatusSync sipStatusSync = new SipStatusSync(activity);
                Bundle nowBundle = sipStatusSync.syncSingleBundle(extras);
                if (nowBundle.containsKey("SipAssignAddressInfo")) {
                    assignAddress = nowBundle.getString("SipAssignAddressInfo");
                }
            }

            linphoneService.pendingExtras = extras;
            linphoneService.startSocketClient(assignAddress);
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
            this.connectThread = new ConnectionWaitThread();
            this.connectThread.start();
        }

        refreshUi();

        // keep only the last 31 characters of a long job id
        if (currentJobId.length() >= 32) {
            currentJobId = currentJobId.substring(currentJobId.length() - 31);
        }
    }

    /**
     * Undoes the screen's hold on shared state. It closes the prompt and the call dialog, releases
     * the proximity sensor, stops the progress, cancels the wait thread, removes its core listener
     * and clears the core's proxy configs. It stops the socket client and drops the service's
     * pending bundle. Finally it resets the static job id and instance, so later calls find no
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.promptDialog != null) {
            this.promptDialog.dismiss();
            this.promptDialog = null;
        }
        NetworkService.log("SipActivity", "onDestroy");
        if (this.callDialog != null) {
            this.callDialog.dismiss();
            this.callDialog = null;
        }
        releaseProximitySensor();
        stopProgress();
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        core = LinphoneService.getCore();
        if (core != null) {
            if (this.coreListener != null) {
                core.removeListener(this.coreListener);
                this.coreListener = null;
            }
            core.clearProxyConfig();
        }
        LinphoneService linphoneService = LinphoneService.getInstance();
        if (linphoneService != null) {
            linphoneService.pendingExtras = null;
            linphoneService.stopSocketClient();
        }
        currentJobId = "";
        instance = null;

    }

    /**
     * Only the first result is checked, which matches the single RECORD_AUDIO request. On denial,
     * a dialog explains the need for the microphone, and its wording depends on whether the system
     * will show the request again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                final boolean r = ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.RECORD_AUDIO);
                showConfirmDialog(R.drawable.dialog_icon_confirm, "請允許使用錄音(麥克風)權限",
                        "網路電話需要此權限",
                        (r == false)?"手動允許":"再次確認", "不用了，謝謝", new TagClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);

                        // When a rationale is allowed, the button simply asks again. Otherwise the
                        // system no longer prompts, so the app's settings page is opened as a new
                        // task. The second button finishes the screen.
                        if (r) {
                            requestRecordAudioPermission();
                        } else {
                            // the system will not ask again: open the app's settings page
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                },
                new TagClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);

                        finish();
                    }
                });
            }
        }
    }

    /**
     * Returning to the screen asks again for the microphone if it is still not granted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        requestRecordAudioPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkService.log("SipActivity", "onResume");

    }

    /**
     * Shows text as a long toast with a black background centred vertically, cancelling the
     * previous toast first so only one is visible at a time. The view is sized from BaseActivity's
     * screenWidth and screenHeight. Any exception is logged rather than thrown.
     */
    public void showToast(String text, int textColor) {
        try {
            if (this.toast != null) {
                this.toast.cancel();
                this.toast = null;
            }

            TextView textView = new TextView(this, null, R.style.SipToastText);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = screenWidth;
            lp.height = screenHeight;

            textView.setLayoutParams(lp);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            textView.setTextColor(textColor);
            textView.setBackgroundColor(Color.BLACK);

            this.toast = new Toast(this);
            this.toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            this.toast.setDuration(Toast.LENGTH_LONG);

            this.toast.setView(textView);
            this.toast.show();

        } catch (Exception ex) {
            NetworkService.log("Toast", ex.getMessage());
        }
    }

}
