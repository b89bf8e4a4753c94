package com.zalvenor.calltaxi.activity;

import static com.zalvenor.calltaxi.activity.TripScreens.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.address.DatabaseUtil;
import app.util.FareCalculator;
import db.DatabaseHelper;

import com.google.android.gms.maps.model.Marker;
import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Booking a taxi from the map screen, over the geocoding replacement and the dispatch replacement. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    @Rule public final AppHarness harness = new AppHarness();

    /** Types text into a field of the map and presses the keyboard's search key; waits for its place. */
    static void search(MapsActivity maps, EditText edit, String text) {
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHarness.waitFor(() -> edit.getTag() != null));
    }

    /** Waits until the login's download (CarPictureList) left the car types' pictures. */
    static void carPictures(AppHarness harness) {
        File dir = new File(harness.app().getExternalFilesDir(null), "Car");
        assertTrue(AppHarness.waitFor(() -> new File(dir, "taxi.png").length() > 0 && new File(dir, "van.png").length() > 0));
    }

    /** Presses a button that the user sees and can press. */
    static void press(View button) {
        assertTrue(button.isEnabled() && button.isShown());
        button.performClick();
    }

    static NewCallTaxiActivity book(MapsActivity maps) {
        maps.findViewById(R.id.request_button).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(maps).peekNextStartedActivity() != null));
        return AppHarness.next(maps, NewCallTaxiActivity.class);
    }

    /** The dialog that shows last, once the clicks before it are handled. */
    static AlertDialog dialog() {
        AppHarness.waitFor(() -> true);
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next screen that the map screen starts, once it does. */
    static Intent nextStarted(MapsActivity maps) {
        assertTrue(AppHarness.waitFor(() -> shadowOf(maps).peekNextStartedActivity() != null));
        return shadowOf(maps).getNextStartedActivity();
    }

    /** The job that the map screen opened CarLocationActivity for. */
    static String followedJob(MapsActivity maps) {
        Intent intent = nextStarted(maps);
        assertEquals(CarLocationActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("JobID");
    }

    @Test
    public void bookingSendsTheDispatchAndTheMapScreenRecordsTheJob() throws Exception {
        MapsActivity maps = harness.logIn("0912345678", "1234");
        carPictures(harness);
        assertEquals("台北市大安區復興南路一段107號", maps.pickupEdit.getText().toString());
        CheckBox extra = maps.findViewById(R.id.extra_charge_check);
        extra.performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("額外加價:100元", extra.getText().toString());
        search(maps, maps.dropoffEdit, "總統府");
        maps.dropoffEdit.setText("台北101");

        NewCallTaxiActivity booking = book(maps);
        assertEquals(25.0340, booking.getIntent().getDoubleExtra("End_Lat", 0), 1e-6);
        assertEquals("額外加價:100元", ((EditText) booking.findViewById(R.id.notice_edit)).getText().toString());
        assertTrue(AppHarness.texts(booking.findViewById(R.id.cartype_reserve_layout)).toString().contains("預估"));
        // the route picture opens the route on a map
        booking.findViewById(R.id.route_view).performClick();
        NaviViewActivity route = AppHarness.next(booking, NaviViewActivity.class);
        assertEquals("台北101", ((TextView) route.findViewById(R.id.textView4)).getText().toString());
        // coupons: the passenger's own and everyone's for the fleet, not the expired one
        booking.findViewById(R.id.coupon_button).performClick();
        AlertDialog coupons = dialog();
        assertEquals(2, coupons.getListView().getCount());
        shadowOf(coupons).clickOnItem(0);
        assertEquals("C10001", ((EditText) booking.findViewById(R.id.coupon__edit)).getText().toString());
        press(booking.findViewById(R.id.send_button));

        String jobId = followedJob(maps);
        assertEquals(jobId, maps.getSharedPreferences("RunningJob", 0).getString("JobID", ""));
        try (Cursor row = DatabaseHelper.query(maps, "SELECT CallNo, CouponNo, DestAddr FROM CallHistory0912345678 WHERE JobID = '" + jobId + "'")) {
            assertTrue(row.moveToFirst());
            assertEquals("168", row.getString(0));
            assertEquals("C10001", row.getString(1));
            assertEquals("台北101", row.getString(2));
        }
    }

    @Test
    public void theFleetsContractIsAgreedToBeforeTheFirstCall() {
        MapsActivity maps = harness.logIn("0987654321", "abcd");
        press(maps.requestButton);
        assertTrue(AppHarness.waitFor(() -> maps.promptDialog != null && maps.promptDialog.dialog != null && maps.promptDialog.dialog.isShowing()));
        assertEquals("府城車隊多元計程車乘車約定", ((TextView) maps.promptDialog.dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(prompt(maps).startsWith("一、本車隊依核定費率收費"));
        assertTrue(AppHarness.waitFor(() -> shadowOf(maps).peekNextStartedActivity() != null));
        assertTrue(AppHarness.next(maps, NewCallTaxiActivity.class) != null);
        assertTrue(book(maps) != null);
    }

    @Test
    public void savingAPlaceFarFromTheMapAsksBeforeItStoresIt() {
        MapsActivity maps = harness.logIn("0912345678", "1234");
        maps.findViewById(R.id.save_place_button).performClick();
        ((EditText) maps.saveAddressDialog.findViewById(R.id.save_place_name)).setText("公司");
        ((EditText) maps.saveAddressDialog.findViewById(R.id.save_place_address)).setText("台北101");
        maps.saveAddressDialog.findViewById(R.id.save_place_ok).performClick();
        assertEquals("地址與地圖位置有明顯差異，是否仍要新增?", prompt(maps));
        assertEquals("新增成功。", prompt(maps));
        try (Cursor row = DatabaseUtil.query(maps, "SELECT Address, LatLng FROM MyAddress WHERE Title = '公司'")) {
            assertTrue(row.moveToFirst());
            assertEquals("台北101", row.getString(0));
            assertTrue(row.getString(1).startsWith(String.valueOf(NetworkService.startLat)));
        }
    }

    @Test
    public void choosingACarAssignsItWithinItsTimeLimit() throws Exception {
        MapsActivity maps = harness.logIn("0912345678", "1234");
        carPictures(harness);
        NewCallTaxiActivity booking = book(maps);
        press(booking.findViewById(R.id.designation_button));
        DesignationCarMapActivity cars = AppHarness.next(booking, DesignationCarMapActivity.class);
        assertTrue(AppHarness.waitFor(() -> cars.markers.size() > 0));
        ListView list = cars.findViewById(R.id.dcar_tran_listView1);
        // the free taxis of the first fleet near the pickup
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(cars.drawerLayout.isDrawerOpen(android.view.Gravity.END));

        cars.infoWindowClickListener.onInfoWindowClick((Marker) cars.markers.get(0));
        cars.searchStartTime.add(Calendar.SECOND, -181);
        cars.currentDialog.findViewById(R.id.dcar_dialog_btn_apply1).performClick();
        assertTrue(AppHarness.showingDialogTexts().contains("叫車時間逾時,請重新搜尋附近車輛"));
        assertNull(shadowOf(maps).peekNextStartedActivity());

        cars.infoWindowClickListener.onInfoWindowClick((Marker) cars.markers.get(0));
        cars.searchStartTime = Calendar.getInstance();
        cars.searchStartTime.add(Calendar.SECOND, cars.searchTimeoutSeconds - 5);
        cars.currentDialog.findViewById(R.id.dcar_dialog_btn_apply1).performClick();
        assertTrue(followedJob(maps).startsWith("J"));
    }

    @Test
    public void fareEstimateUsesTheCarTypesMeterOrTheCitysAndRoundsToFive() {
        NetworkService.taxiBasicFee = 85;
        NetworkService.taxiBasicDistance = 1.25;
        NetworkService.taxiUnitFee = 5;
        NetworkService.taxiUnitDistance = 0.2;
        NetworkService.taxiFeeBottomFactor = 0.9;
        NetworkService.taxiFeeTopFactor = 1.2;
        NetworkService.taxiFeeList = "一般計程車`1.25`85`0.2`5`0.9`1.2|休旅車`1.25`100`0.2`6`1.0`1.3";
        // 3 km: 85 + 9 steps of 5 = 130, from 0.9 x 130 = 117 up to 120, to 1.2 x 130 = 156 up to 160
        FareCalculator city = new FareCalculator(-1, 3000);
        assertEquals(130, city.estimatedFee, 0);
        assertEquals(120, city.feeFloor, 0);
        assertEquals(160, city.feeTop, 0);
        // the van's meter: 100 + 9 steps of 6 = 154, from 1.0 x 154 up to 155, to 1.3 x 154 = 200.2 up to 205
        FareCalculator van = new FareCalculator(1, 3000);
        assertEquals(155, van.feeFloor, 0);
        assertEquals(205, van.feeTop, 0);
        // within the first step past the basic distance, and no distance at all
        assertEquals(90, new FareCalculator(0, 1400).estimatedFee, 0);
        assertEquals(0, new FareCalculator(0, 0).feeFloor, 0);
    }

    @Test
    public void reservationsOutsideTheWindowAreRefused() {
        MapsActivity maps = harness.logIn("0912345678", "1234");
        NewCallTaxiActivity booking = book(maps);
        CheckBox reserve = booking.findViewById(R.id.reserve_check_box);
        assertEquals("可預約用車 : 30分後 ～ 7日內", reserve.getText().toString());

        Calendar late = Calendar.getInstance();
        late.add(Calendar.DAY_OF_MONTH, 8);
        reserve.performClick();
        AlertDialog date = dialog();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("超出預約日期範圍", prompt(booking));
        assertFalse(reserve.isChecked());

        Calendar early = Calendar.getInstance();
        early.add(Calendar.MINUTE, 30);
        early.set(Calendar.HOUR_OF_DAY, 0);
        early.set(Calendar.MINUTE, 0);
        assertEquals("至少預約30分後。", pickTime(booking, reserve, early));
        assertFalse(reserve.isChecked());
        Calendar inTime = Calendar.getInstance();
        inTime.add(Calendar.MINUTE, 90);
        assertNull(pickTime(booking, reserve, inTime));
        assertTrue(reserve.isChecked());
        assertTrue(reserve.getText().toString().startsWith("預約時間 : "));
    }

    /** Reserves the time at; the refusal's message, or null when it was taken. */
    static String pickTime(NewCallTaxiActivity booking, CheckBox reserve, Calendar at) {
        reserve.performClick();
        AlertDialog date = dialog();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog time = dialog();
        ((TimePicker) time.findViewById(R.id.time_picker)).setHour(at.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) time.findViewById(R.id.time_picker)).setMinute(at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true);
        return reserve.isChecked() ? null : prompt(booking);
    }

    @Test
    public void pickupsOutsideTheServiceAreaAndEmptyOnesAreRefused() {
        harness.dispatch.setSetting("PAXCountyOnly", "台中市");
        MapsActivity maps = harness.logIn("0912345678", "1234");
        assertEquals("無法在 台北市大安區 叫車", maps.pickupEdit.getText().toString());
        maps.findViewById(R.id.request_button).performClick();
        assertEquals("請設定上車地點", prompt(maps));
        maps.pickupEdit.setText("");
        maps.findViewById(R.id.request_button).performClick();
        assertEquals("請設定上車地點", prompt(maps));
        assertNull(shadowOf(maps).peekNextStartedActivity());

        search(maps, maps.pickupEdit, "台中市西屯區臺灣大道三段99號");
        assertEquals(24.1618, maps.map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(book(maps) != null);
    }
}
