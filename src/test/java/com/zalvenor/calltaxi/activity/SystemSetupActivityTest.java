package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemSetupActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    MapsActivity maps;
    SystemSetupActivity setup;

    void logInAndOpen() {
        maps = harness.logIn("0912345678", "1234");
        MapsActivityTest.carPictures(harness);
        setup = TripScreens.fromMenu(maps, SystemSetupActivity.class);
    }

    String text(int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    /** Opens a multiple-choice list, flips the given rows and confirms. */
    void choose(int buttonId, int... rows) {
        setup.findViewById(buttonId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.lv_listview);
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true);
    }

    @Test
    public void defaultsAreSavedUnderTheBookingScreensKeysAndComeBack() {
        logInAndOpen();
        LinearLayout cars = setup.findViewById(R.id.mtp_ll_scroll_cartype);
        LinearLayout row = (LinearLayout) cars.getChildAt(0);
        assertEquals(Boolean.TRUE, row.getChildAt(0).getTag());
        row.getChildAt(1).performClick();
        assertEquals(Boolean.FALSE, row.getChildAt(0).getTag());
        choose(R.id.btn_mtp_service, 1);
        assertEquals("輪椅", text(R.id.txt_mtp_service_text));
        assertEquals("現金", text(R.id.btn_mtp_paymentby));
        choose(R.id.btn_mtp_paymentby, 0, 1);
        setup.findViewById(R.id.btn_mtp_defaultfeet).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        setup.findViewById(R.id.rdb_mtp_fullscreen).performClick();
        setup.findViewById(R.id.btn_mtp_setup).performClick();

        assertEquals("儲存成功", ((TextView) setup.promptDialog.dialog.findViewById(R.id.title)).getText().toString());
        SharedPreferences sp = setup.getSharedPreferences("SystemSetup", 0);
        assertEquals("休旅車", sp.getString("CarType", ""));
        assertEquals("輪椅", sp.getString("Service", ""));
        assertEquals("信用卡", sp.getString("PaymentMethod", ""));
        assertEquals("府城車隊", sp.getString("DefaultFleet", ""));
        assertTrue(setup.isFullScreenMode());
        setup.promptDialog.dialog.findViewById(R.id.ok).performClick();
        assertTrue(setup.isFinishing());

        setup = TripScreens.fromMenu(maps, SystemSetupActivity.class);
        row = (LinearLayout) ((LinearLayout) setup.findViewById(R.id.mtp_ll_scroll_cartype)).getChildAt(0);
        assertEquals(Boolean.TRUE, row.getChildAt(1).getTag());
        assertEquals("輪椅", text(R.id.txt_mtp_service_text));
        assertEquals("信用卡", text(R.id.btn_mtp_paymentby));
        assertEquals("府城車隊", text(R.id.btn_mtp_defaultfeet));
        assertTrue(((RadioButton) setup.findViewById(R.id.rdb_mtp_fullscreen)).isChecked());
    }

    @Test
    public void androidPayNeedsGooglePayAndCompanyPayStandsAlone() {
        harness.dispatch.setSetting("PaymentMethod", "Android Pay`AndroidPay|企業電子簽單`CompanyPay|現金`Cash");
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.google.android.apps.walletnfcrel";
        shadowOf(harness.app().getPackageManager()).installPackage(wallet);
        logInAndOpen();
        // Google Pay answers "not ready to pay": Android Pay is dropped
        assertTrue(AppHarness.waitFor(() -> AppHarness.showingDialogTexts().contains("無法使用 Android Pay，請先綁定信用卡！")));
        assertEquals("企業電子簽單", text(R.id.btn_mtp_paymentby));
        choose(R.id.btn_mtp_paymentby, 1);
        assertEquals("企業電子簽單 僅可單選", ((TextView) setup.promptDialog.dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("企業電子簽單", text(R.id.btn_mtp_paymentby));
    }
}
