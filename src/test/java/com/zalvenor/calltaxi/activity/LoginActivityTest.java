package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.PostOfficeDbHelper;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.LinphoneService;
import com.zalvenor.calltaxi.service.NetworkService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        login = harness.launch();
    }

    void logIn(String phone, String password) {
        ((EditText) login.findViewById(R.id.login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** The text of the prompt dialog (BaseActivity's dialog engine) once it shows. */
    String promptMessage() {
        AppHarness.waitFor(() -> login.promptDialog.dialog != null && login.promptDialog.dialog.isShowing());
        return ((TextView) login.promptDialog.dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void startBindsServicesAndCopiesThePostOfficeDatabase() {
        assertTrue(harness.services.stream().anyMatch(s -> s instanceof NetworkService));
        assertTrue(harness.services.stream().anyMatch(s -> s instanceof LinphoneService));
        assertEquals("127.0.0.1", NetworkService.ipList2);
        assertEquals(harness.dispatch.getPort(), NetworkService.port2);
        SQLiteDatabase db = PostOfficeDbHelper.getDatabase(login);
        assertTrue(BaseActivity.queryStrings(db, "SELECT DISTINCT County FROM County").contains("台北市"));
    }

    @Test
    public void logInOpensTheMapScreen() {
        logIn("0912345678", "1234");
        assertTrue(AppHarness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals("P00000001", NetworkService.passengerId);
        assertTrue(NetworkService.fleetInfoList.size() > 0);
        assertEquals("0912345678", login.getSharedPreferences("Account", 0).getString("PhoneNum", ""));
        MapsActivity maps = AppHarness.next(login, MapsActivity.class);
        assertTrue(maps != null);
        // the map screen starts NetworkService's lasting connection, where the server can push
        assertTrue(AppHarness.waitFor(() -> harness.dispatch.push("0912345678", "Act=GetPnrData")));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() {
        logIn("0912345678", "9999");
        assertEquals("密碼錯誤，請重新輸入。", promptMessage());
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
        assertEquals("", NetworkService.passengerId);
    }

    @Test
    public void emptyPhoneIsRefusedByTheScreen() {
        logIn("", "1234");
        assertEquals("錯誤:輸入格式有誤", promptMessage());
        assertEquals(null, harness.dispatch.passenger("0912345678").get("LastLogin"));
    }

    @Test
    public void forgotPasswordSendsTheMail() {
        login.findViewById(R.id.login_forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.phone_dialog_phone)).setText("0912345678");
        dialog.findViewById(R.id.phone_dialog_ok).performClick();
        assertTrue(promptMessage().contains("xiaoming@mail.example"));
        assertEquals(1, harness.dispatch.sentMails().size());
    }

    @Test
    public void activationSmsTextComesFromTheServer() {
        login.findViewById(R.id.login_activate_sms).performClick();
        assertTrue(AppHarness.waitFor(() -> AppHarness.showingDialogTexts().contains("開通簡訊")));
        assertTrue(AppHarness.showingDialogTexts().contains("請按「開通」傳送本簡訊，系統收到後即為您開通帳號。"));
    }

    @Test
    public void fleetListAndPrivacyPolicy() {
        logIn("0912345678", "1234");
        AppHarness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivity();
        login.showFleetDialog();
        assertTrue(AppHarness.waitFor(() -> AppHarness.showingDialogTexts().contains("港都車隊")));
        login.findViewById(R.id.login_privacy_policy).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }
}
