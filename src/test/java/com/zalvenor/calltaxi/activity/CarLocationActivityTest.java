package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.TripCommands;

@RunWith(RobolectricTestRunner.class)
public class CarLocationActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    MapsActivity maps;

    @Before
    public void setUp() throws Exception {
        maps = harness.logIn("0912345678", "1234");
    }

    @After
    public void tearDown() {
        TripScreens.stopPolling();
    }

    int minutes(CarLocationActivity car) {
        return Integer.parseInt(TripScreens.text(car, R.id.carLocation_expectMins).replace("約", ""));
    }

    @Test
    public void followsTheCarAsItComesAndCancelsTheCall() {
        CarLocationActivity car = TripScreens.book(maps);
        assertEquals("TAB-1234", TripScreens.text(car, R.id.carLocation_vehicleID));
        assertEquals("台北市信義區市府路1號", TripScreens.text(car, R.id.carLocation_targetpoint_textView));
        int first = minutes(car);
        // the next poll finds the car closer
        CarLocationActivity again = Robolectric.buildActivity(CarLocationActivity.class, car.getIntent()).setup().get();
        TripScreens.opened.add(again);
        assertTrue(AppHarness.waitFor(() -> TripScreens.text(again, R.id.carLocation_expectMins).length() > 0 && minutes(again) < first));

        car.findViewById(R.id.carLocation_cancel_btn).performClick();
        TripScreens.prompt(car, R.id.yes);
        assertEquals("車輛取消成功。", TripScreens.prompt(car, R.id.ok));
        assertTrue(car.isFinishing());
        assertEquals("PassengerCancel", TripCommands.job(harness.dispatch, car.jobId).get("CancelledBy"));
        assertEquals("訂單取消", TripScreens.history(car, car.jobId, "CurrStatus"));
    }

    @Test
    public void cancelThatTheServerRefusesKeepsFollowingTheCar() {
        CarLocationActivity car = TripScreens.book(maps);
        TripCommands.driverCancel(harness.dispatch, car.jobId); // its push has not come yet
        car.findViewById(R.id.carLocation_cancel_btn).performClick();
        TripScreens.prompt(car, R.id.yes);
        assertEquals("此訂單已取消。", TripScreens.prompt(car, R.id.ok));
        assertFalse(car.isFinishing());
        assertEquals("DriverCancel", TripCommands.job(harness.dispatch, car.jobId).get("CancelledBy"));
    }

    @Test
    public void jobThatTheServerDoesNotKnowClosesTheScreen() {
        Intent intent = new Intent(maps, CarLocationActivity.class).putExtra("JobID", "J9999").putExtra("AppointDT", "");
        CarLocationActivity car = Robolectric.buildActivity(CarLocationActivity.class, intent).setup().get();
        assertEquals("查無車輛位置", TripScreens.prompt(car, R.id.ok));
        assertTrue(car.isFinishing());
    }

    @Test
    public void runningJobsListTheCallAndOpenItsCar() {
        String jobId = TripScreens.book(maps).jobId;
        RunningJobActivity running = TripScreens.fromMenu(maps, RunningJobActivity.class);
        ListView list = running.findViewById(R.id.JobList);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null));
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppHarness.texts(row).contains("狀態:已派車"));
        row.findViewById(R.id.itemCarAddrLL).performClick();
        assertEquals(jobId, shadowOf(running).getNextStartedActivity().getStringExtra("JobID"));
        assertTrue(running.isFinishing());
    }
}
