package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import replacement.TripCommands;

/** The replay of a past ride, opened from its row of the history (HistoryActivityTest's passenger). */
@RunWith(RobolectricTestRunner.class)
public class HistoryLocusActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    HistoryLocusActivity locus;

    @Before
    public void setUp() throws Exception {
        HistoryActivity history = HistoryActivityTest.history(harness.logIn("0987654321", "abcd"), 2);
        HistoryActivityTest.row(history, 1).performClick();
        locus = AppHarness.next(history, HistoryLocusActivity.class);
    }

    @Test
    public void replaysTheTrackWithTheSeekBarAndCallsTheDriver() {
        assertTrue(AppHarness.waitFor(() -> locus.controlBar.getVisibility() == View.VISIBLE));
        assertEquals("1/5", TripScreens.text(locus, R.id.index_txt));
        assertEquals("2024/09/01 08:31:00", TripScreens.text(locus, R.id.locus_title));
        ((SeekBar) locus.findViewById(R.id.play_progress)).setProgress(2);
        assertEquals("3/5", TripScreens.text(locus, R.id.index_txt));
        assertEquals("2024/09/01 08:36:00", TripScreens.text(locus, R.id.locus_title));
        assertEquals(25.0429, locus.map.getCameraPosition().target.latitude, 1e-6);

        locus.findViewById(R.id.sip_phone).performClick();
        Intent sip = shadowOf(locus).getNextStartedActivity();
        assertEquals(SipActivity.class.getName(), sip.getComponent().getClassName());
        assertEquals(HistoryActivityTest.RIDE, sip.getStringExtra("JobID"));
    }

    @Test
    public void blackListsTheDriverWithAReason() {
        locus.findViewById(R.id.black_list_btn).performClick();
        ((EditText) locus.dlgBlacklist.findViewById(R.id.reason_edt)).setText("開車太快");
        locus.dlgBlacklist.findViewById(R.id.positive_btn).performClick();
        assertEquals("黑名單新增成功。", TripScreens.prompt(locus, R.id.ok));
        Map<String, String> added = TripCommands.blackList(harness.dispatch, "0987654321").get(0);
        assertEquals("168", added.get("CallNo"));
        assertEquals("開車太快", added.get("ReasonType"));
    }

    @Test
    public void deletesTheRideOnTheServerAndHere() {
        locus.findViewById(R.id.delete_btn).performClick();
        assertEquals("確定刪除此紀錄?", locus.promptDialog.dialog.<android.widget.TextView>findViewById(R.id.title).getText().toString());
        assertEquals("紀錄刪除成功。", promptAfter(R.id.ok));
        assertTrue(locus.isFinishing());
        assertNull(HistoryActivityTest.stored(locus, "JobID"));
        assertEquals("1", TripCommands.job(harness.dispatch, HistoryActivityTest.RIDE).get("HistoryRemoved"));
    }

    /** Presses the open prompt's button, then reads (and closes) the prompt that follows. */
    String promptAfter(int button) {
        locus.promptDialog.dialog.findViewById(button).performClick();
        return TripScreens.prompt(locus, R.id.ok);
    }

    @Test
    public void rideThatTheServerHasNoTrackForShowsNoReplay() {
        assertTrue(AppHarness.waitFor(() -> locus.controlBar.getVisibility() == View.VISIBLE));
        Dialog before = ShadowDialog.getLatestDialog();
        Intent intent = new Intent(locus, HistoryLocusActivity.class).putExtra("JobID", "J0000").putExtra("Lat", "25.0429").putExtra("Lon", "121.5437");
        HistoryLocusActivity none = Robolectric.buildActivity(HistoryLocusActivity.class, intent).setup().get();
        // the query's wait dialog came and went: its reply has been drawn
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(View.GONE, none.controlBar.getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.play_progress).getVisibility());
    }
}
