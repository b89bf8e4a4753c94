package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps that the payment screens' tests share: log in, open a screen from the map's menu, scan. */
class PayScreens {
    /** Logs in as phone / password and opens screen from MapsActivity's menu; the camera is allowed. */
    static <T extends BaseActivity> T open(AppHarness harness, String phone, String password, Class<T> screen) {
        LoginActivity login = harness.launch();
        ((EditText) login.findViewById(R.id.login_phone_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        AppHarness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(harness.app()).grantPermissions(Manifest.permission.CAMERA);
        return fromMenu(AppHarness.next(login, MapsActivity.class), screen);
    }

    static <T extends BaseActivity> T fromMenu(MapsActivity maps, Class<T> screen) {
        maps.findViewById(R.id.menu_button).performClick();
        int row = Arrays.asList(MapsActivity.MENU).indexOf(Arrays.stream(MapsActivity.MENU)
                .filter(r -> r[1] == screen).findFirst().get());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        return AppHarness.next(maps, screen);
    }

    /** The message of the screen's prompt once it shows; the prompt is then closed by its right button. */
    static String prompt(BaseActivity screen) {
        assertTrue(AppHarness.waitFor(() -> screen.promptDialog.dialog != null && screen.promptDialog.dialog.isShowing()));
        String text = ((TextView) screen.promptDialog.dialog.findViewById(R.id.message)).getText().toString();
        screen.promptDialog.dialog.findViewById(R.id.ok).performClick();
        return text;
    }

    /** The scanner that from opened reads text; its result goes back to from. */
    static void scan(BaseActivity from, String text) {
        QRCodeScanActivity scanner = AppHarness.next(from, QRCodeScanActivity.class);
        assertTrue(scanner.scannerView.deliverResult(new Result(text, null, null, BarcodeFormat.QR_CODE)));
        idle(1000);
        assertTrue(scanner.isFinishing());
        shadowOf(from).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        idle(1000);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
