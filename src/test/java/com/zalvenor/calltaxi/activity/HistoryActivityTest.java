package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import app.address.DatabaseUtil;
import db.DatabaseHelper;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.MyFirebaseServiceTest;
import com.zalvenor.calltaxi.service.NetworkService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.TripCommands;

/** The ride history from the map screen's menu: 0987654321 has two past rides on the server (job.* of its data). */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    static final String RIDE = "H2409010001";
    @Rule public final AppHarness harness = new AppHarness();

    /** The history screen, once the server's order list filled it with rows rows. */
    static HistoryActivity history(MapsActivity maps, int rows) {
        HistoryActivity history = TripScreens.fromMenu(maps, HistoryActivity.class);
        ListView list = history.findViewById(R.id.historyList);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        return history;
    }

    static View row(HistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.historyList);
        return list.getAdapter().getView(position, null, list);
    }

    static String stored(BaseActivity screen, String column) {
        try (Cursor cursor = DatabaseHelper.query(screen, "SELECT " + column + " FROM CallHistory"
                + NetworkService.phoneNumber + " WHERE JobID = '" + RIDE + "'")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void listsTheServersRidesNewestFirstAndCallsOneAgain() {
        MapsActivity maps = harness.logIn("0987654321", "abcd");
        HistoryActivity history = history(maps, 2);
        assertTrue(AppHarness.texts(row(history, 0)).contains("訂單取消"));
        View ride = row(history, 1);
        assertTrue(AppHarness.texts(ride).contains("2024/09/01 08:30"));
        assertTrue(AppHarness.texts(ride).contains("台北市大安區復興南路一段107號"));
        assertEquals("下車", stored(history, "CurrStatus"));

        ride.findViewById(R.id.ibtnCall).performClick();
        assertTrue(history.isFinishing());
        assertTrue(AppHarness.waitFor(() -> maps.pickupEdit.getText().toString().equals("台北市大安區復興南路一段107號")));
        assertEquals(25.0429, maps.map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void addsARidesPlaceToMyPlacesAskingAgainForAMissingName() {
        HistoryActivity history = history(harness.logIn("0987654321", "abcd"), 2);
        row(history, 1).findViewById(R.id.pickuptime).performClick();
        history.dialog.findViewById(R.id.btnLocation).performClick();
        assertEquals("請輸入地點名稱。", TripScreens.prompt(history, R.id.ok));
        ((EditText) history.dialog.findViewById(R.id.txtName)).setText("常去");
        history.dialog.findViewById(R.id.btnLocation).performClick();
        assertEquals("常去  新增成功", TripScreens.prompt(history, R.id.ok));
        try (Cursor place = DatabaseUtil.query(history, "SELECT Address, LatLng FROM MyAddress WHERE Title = '常去'")) {
            assertTrue(place.moveToFirst());
            assertEquals("台北市大安區復興南路一段107號", place.getString(0));
            assertEquals("25.0429,121.5437", place.getString(1));
        }
    }

    @Test
    public void ratesARideBookedThroughTheAppOnceItEnded() {
        MapsActivity maps = harness.logIn("0912345678", "1234");
        MapsActivityTest.carPictures(harness);
        MapsActivityTest.press(MapsActivityTest.book(maps).findViewById(R.id.send_button));
        String jobId = MapsActivityTest.followedJob(maps);
        MyFirebaseServiceTest.deliver(TripCommands.reachDst(harness.dispatch, jobId));
        // the score screen that the end of the ride opens is left unrated
        assertEquals(ScoreActivity.class.getName(), MapsActivityTest.nextStarted(maps).getComponent().getClassName());

        HistoryActivity history = history(maps, 1);
        row(history, 0).findViewById(R.id.reviewCaption).performClick();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) rating.findViewById(R.id.Rate)).setRating(4);
        rating.findViewById(R.id.Cancel).performClick();
        assertEquals("評分成功", TripScreens.prompt(history, R.id.ok));
        assertEquals("4", TripScreens.history(history, jobId, "Score"));
        assertEquals("4", TripCommands.job(harness.dispatch, jobId).get("Score"));
    }

    @Test
    public void emptyHistoryShowsItsMessageAndCloses() {
        HistoryActivity history = TripScreens.fromMenu(harness.logIn("0912345678", "1234"), HistoryActivity.class);
        assertEquals("無乘車紀錄。", TripScreens.prompt(history, R.id.ok));
        assertTrue(history.isFinishing());
    }
}
