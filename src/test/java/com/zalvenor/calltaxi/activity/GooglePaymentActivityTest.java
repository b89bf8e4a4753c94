package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.util.AesCipher;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tech.velreto.tpdirect.api.TPDSetup;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentActivityTest {
    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void setUp() throws Exception {
        shadowOf(harness.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the SDK keeps the context of the process's first call: this test's app is a new process
        TPDSetup.getInstance(harness.app());
    }

    @Test
    public void walletIsNotReadyAndADriversQrAmountEndsAtTheUnpaidWallet() {
        GooglePaymentActivity pay = PayScreens.open(harness, "0912345678", "1234", GooglePaymentActivity.class);
        assertTrue(AppHarness.waitFor(() -> AppHarness.showingDialogTexts().contains("訊息")));
        assertFalse(pay.payButton.isEnabled());
        // what the scanner gives back for a driver's QR (its button waits for a ready wallet)
        String driver = Uri.encode(AesCipher.encrypt("港都車隊,101", null));
        pay.onActivityResult(pay.qrScanRequestCode, Activity.RESULT_OK,
                new Intent().putExtra("QRScanResult", "https://pay.example/driver?GTKDriverInfo=" + driver));
        PayScreens.idle(600);
        for (int key : new int[] {R.id.keypadKey1, R.id.keypadKey5, R.id.keypadKey0, R.id.dialogConfirmButton}) {
            pay.keypadDialog.findViewById(key).performClick();
        }
        assertEquals("金額:150元\n車隊:港都車隊\n隊編:101", pay.statusText.getText().toString());
        assertTrue(AppHarness.waitFor(() ->
                "Google Wallet is unavailable\nError code:402".equals(ShadowToast.getTextOfLatestToast())));
    }
}
