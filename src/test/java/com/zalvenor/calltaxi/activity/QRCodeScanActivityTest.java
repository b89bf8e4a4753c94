package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalvenor.calltaxi.AppHarness;

import app.util.AesCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {
    AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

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
