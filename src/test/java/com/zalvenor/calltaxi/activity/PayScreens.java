package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalvenor.calltaxi.AppHarness;

import java.time.Duration;

/** Steps that the payment screens' tests share: log in and open a screen from the map's menu, scan. */
class PayScreens {
    /** Logs in as phone / password and opens screen from MapsActivity's menu; the camera is allowed. */
    static <T extends BaseActivity> T open(AppHarness harness, String phone, String password, Class<T> screen) {
        MapsActivity maps = harness.logIn(phone, password);
        shadowOf(harness.app()).grantPermissions(Manifest.permission.CAMERA);
        return TripScreens.fromMenu(maps, screen);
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
