package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalvenor.calltaxi.AppHarness;

import app.util.AesCipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {
    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void returnsTheScannedTextUnwrappingAnEncryptedCode() {
        CompanyPayActivity pay = PayScreens.open(harness, "0912345678", "1234", CompanyPayActivity.class);
        pay.startQrScan();
        QRCodeScanActivity scanner = AppHarness.next(pay, QRCodeScanActivity.class);
        String wrapped = BaseActivity.startMarker + AesCipher.encrypt("J300;80;;P3;;府城車隊;520", null)
                + BaseActivity.recordSeparator;
        assertTrue(scanner.scannerView.deliverResult(new Result(wrapped, null, null, BarcodeFormat.QR_CODE)));
        assertEquals("掃描成功", scanner.resultText.getText().toString());
        PayScreens.idle(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("J300;80;;P3;;府城車隊;520", shadowOf(scanner).getResultIntent().getStringExtra("QRScanResult"));
    }
}
