package com.zalvenor.calltaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.address.DatabaseUtil;
import db.DatabaseHelper;

import com.zalvenor.calltaxi.activity.LoginActivity;
import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.AdServer;
import replacement.ChatServer;
import replacement.DispatchServer;
import replacement.GatewayServer;
import replacement.GeoServer;

/**
 * Runs the app as its host would: starts the replacement servers on 127.0.0.1, points the app at
 * them through Config.txt, launches LoginActivity through the launcher intent, and creates the
 * services that the app starts. A test class holds it as a rule ({@code @Rule public final AppHarness harness
 * = new AppHarness();}), which starts it before each test (inside Robolectric's sandbox, before the class's own
 * {@code @Before}) and closes it after; elsewhere {@code new AppHarness().start()} and {@link #close()}.
 */
public class AppHarness extends ExternalResource {
    public DispatchServer dispatch;
    public AdServer ads;
    public ChatServer chat;
    public GatewayServer gateway;
    public GeoServer geo;
    public final List<Service> services = new ArrayList<>();
    /** The login screen that launch() opened. */
    public LoginActivity login;

    @Override
    protected void before() throws IOException {
        start();
    }

    @Override
    protected void after() {
        close();
    }

    /** Starts the servers and points the app at them. */
    public AppHarness start() throws IOException {
        dispatch = DispatchServer.start(0);
        ads = AdServer.start(0);
        chat = ChatServer.start(0, dispatch);
        dispatch.setSipServer("127.0.0.1:" + chat.getPort());
        gateway = GatewayServer.start(0);
        geo = GeoServer.start(0);
        dispatch.setSetting("GoogleMapKey", "map_key_replacement");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "CubicDesign");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "Config.txt"))) {
            out.write("IPAddress=127.0.0.1:" + dispatch.getPort() + "\r\nAdIPAddress=127.0.0.1:" + ads.getPort() + "\r\nPayApiURL=" + gateway.url() + "\r\nGeoIPAddress=127.0.0.1:" + geo.getPort() + "\r\n");
        }
        return this;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent of the app, as the home screen sends it. */
    public LoginActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        startServices();
        return login;
    }

    /**
     * Launches the app, logs in as phone / password and gives the map screen that the login opens, once its
     * lasting connection to the dispatch server reads and its first look-up filled the pickup.
     */
    public MapsActivity logIn(String phone, String password) {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        MapsActivity maps = next(login, MapsActivity.class);
        startServices();
        assertTrue(waitFor(() -> NetworkService.clientThread != null && NetworkService.clientThread.isReading()
                && maps.pickupEdit.length() > 0 && maps.findViewById(R.id.request_button).isClickable()));
        return maps;
    }

    /** Creates every service that the app asked to start, as the system does. */
    @SuppressWarnings("unchecked")
    public void startServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (services.stream().anyMatch(s -> s.getClass().getName().equals(name))) {
                continue; // bound as well as started: the system makes one instance
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper, its clock going as time goes, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The next activity that the given one started, created as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            return null;
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Every text that a view tree shows. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of every dialog that shows now. */
    public static List<String> showingDialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.addAll(texts(dialog.getWindow().getDecorView()));
            }
        }
        return out;
    }

    /** Ends the app as its process ends: its services, and the database handles that it keeps in statics. */
    public void close() {
        for (Service service : services) {
            service.onDestroy();
        }
        DatabaseHelper.close();
        DatabaseUtil.closeDatabase();
        dispatch.close();
        ads.close();
        chat.close();
        gateway.close();
        geo.close();
    }
}
