package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.TripCommands;

/** Booking a shuttle route from the map screen's menu, on the post-office pickers, the dragged map and the map form. */
@RunWith(RobolectricTestRunner.class)
public class ShuttleBookingTest {
    @Rule public final AppHarness harness = new AppHarness();
    MapsActivity maps;

    @Before
    public void setUp() throws Exception {
        maps = harness.logIn("0912345678", "1234");
    }

    /** Clicks the item of the dialog that shows last. */
    static void pick(String item) {
        AlertDialog dialog = MapsActivityTest.dialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (item.equals(dialog.getListView().getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item);
    }

    /** The routes to destination (the menu's 機場接送), once they show. */
    ListView routes(String destination) {
        maps.findViewById(R.id.menu_button).performClick();
        pick("機場接送");
        pick(destination);
        ShuttleActivity shuttle = AppHarness.next(maps, ShuttleActivity.class);
        ListView list = shuttle.findViewById(R.id.Shuttle);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null));
        return list;
    }

    /** Taps a route: the booking form that it opens. */
    static <T extends Activity> T book(ListView routes, int row, Class<T> form) {
        routes.performItemClick(routes.getAdapter().getView(row, null, routes), row, row);
        return AppHarness.next((Activity) routes.getContext(), form);
    }

    /** Reserves the time at through the form's date and time pickers. */
    static void reserve(CheckBox reserve, Calendar at) {
        reserve.performClick();
        AlertDialog date = MapsActivityTest.dialog();
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog time = MapsActivityTest.dialog();
        ((TimePicker) time.findViewById(R.id.timePicker)).setHour(at.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) time.findViewById(R.id.timePicker)).setMinute(at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true);
    }

    Map<String, String> job() {
        return TripCommands.job(harness.dispatch, MapsActivityTest.followedJob(maps));
    }

    @Test
    public void aRouteIsBookedOnThePostOfficePickersOnceTheAddressIsWhole() {
        ListView routes = routes("桃園機場");
        assertEquals(3, routes.getCount());
        assertEquals("起:台北市全區", ((TextView) routes.getAdapter().getView(0, null, routes).findViewById(R.id.txTravelStart)).getText().toString());
        TravelCallActivity form = book(routes, 0, TravelCallActivity.class);
        form.findViewById(R.id.confirmButton).performClick();
        assertEquals("請輸入區/鄉/鎮。", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.townButton).performClick();
        pick("大安區");
        form.findViewById(R.id.confirmButton).performClick();
        assertEquals("請輸入路名。", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.streetButton).performClick();
        pick("復興南路一段");
        ((EditText) form.findViewById(R.id.numberEdit)).setText("107");
        ((EditText) form.findViewById(R.id.memoEdit)).setText("大樓門口");
        form.findViewById(R.id.confirmButton).performClick();

        Map<String, String> job = job();
        assertEquals("TPE01", job.get("TravelCode"));
        assertEquals("台北市大安區復興南路一段107號", job.get("CombineAddress"));
        assertEquals("大樓門口", job.get("AddrMemo"));
        assertEquals("桃園國際機場第一航廈", job.get("Destination"));
        assertEquals("港都車隊", job.get("Fleet"));
    }

    @Test
    public void theMapButtonDragsThePickupAndItsAddressAndPointComeBack() {
        TravelCallActivity form = book(routes("桃園機場"), 1, TravelCallActivity.class);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 90);
        reserve(form.findViewById(R.id.reservationCheckBox), at);
        form.findViewById(R.id.fleetButton).performClick();
        pick("府城車隊");
        form.findViewById(R.id.mapButton).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null));
        Intent request = shadowOf(form).peekNextStartedActivity();
        MapDragActivity drag = AppHarness.next(form, MapDragActivity.class);
        assertEquals("新北市板橋區", TripScreens.text(drag, R.id.address));
        ((SupportMapFragment) drag.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.0120, 121.4650))));
        assertTrue(AppHarness.waitFor(() -> TripScreens.text(drag, R.id.address_hint).contains("中山路")));
        drag.findViewById(R.id.result_button).performClick();
        drag.findViewById(R.id.cancel).performClick();
        assertTrue(drag.isFinishing());
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(drag).getResultIntent());
        assertEquals("中山路", TripScreens.text(form, R.id.streetButton));
        form.findViewById(R.id.confirmButton).performClick();

        Map<String, String> job = job();
        assertEquals("25.012", job.get("Lat"));
        assertEquals("府城車隊", job.get("Fleet"));
        assertEquals("新北市板橋區中山路一段161號", job.get("CombineAddress"));
    }

    @Test
    public void theMapFormBooksACountyThatThePostOfficeDatabaseLacks() {
        TravelCallActivity2 form = book(routes("小港機場"), 0, TravelCallActivity2.class);
        assertTrue(AppHarness.waitFor(() -> !form.findViewById(R.id.edAddress).isEnabled()));
        assertEquals("高雄市小港區小港捷運站", TripScreens.text(form, R.id.edAddress));
        form.findViewById(R.id.btnConfirm).performClick();
        assertEquals("限制前60分鐘預約。", TripScreens.prompt(form));
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 90);
        reserve(form.findViewById(R.id.reservationCheckBox), at);
        form.findViewById(R.id.btnConfirm).performClick();

        Map<String, String> job = job();
        assertEquals("KHH01", job.get("TravelCode"));
        assertEquals("Yes", job.get("IsReserve"));
        assertEquals("22.5649", job.get("Lat"));
        assertEquals("高雄國際機場國內線", job.get("Destination"));
        assertEquals("府城車隊", job.get("Fleet"));
    }

    @Test
    public void aTimeInsideTheRoutesMinutesAndAFleetThatDoesNotRunTheRouteAreRefused() {
        TravelCallActivity form = book(routes("桃園機場"), 1, TravelCallActivity.class);
        CheckBox reserve = form.findViewById(R.id.reservationCheckBox);
        assertEquals("預約用車(必選)", reserve.getText().toString());
        form.findViewById(R.id.confirmButton).performClick();
        assertTrue(AppHarness.showingDialogTexts().contains("限制前60分鐘預約。"));
        MapsActivityTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 30);
        reserve(reserve, at);
        assertEquals("限制前60分鐘預約。", TripScreens.prompt(form));
        assertFalse(reserve.isChecked());
        at.add(Calendar.MINUTE, 60);
        reserve(reserve, at);
        assertTrue(reserve.isChecked());

        form.findViewById(R.id.streetButton).performClick();
        pick("文化路一段");
        ((EditText) form.findViewById(R.id.numberEdit)).setText("100");
        form.findViewById(R.id.confirmButton).performClick();
        assertEquals("此方案由 府城車隊 承接，請改選車隊。", TripScreens.prompt(maps));
    }
}
