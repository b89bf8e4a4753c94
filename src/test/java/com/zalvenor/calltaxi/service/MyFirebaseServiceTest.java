package com.zalvenor.calltaxi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.CarLocationActivity;
import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.activity.ScoreActivity;
import com.zalvenor.calltaxi.activity.TripScreens;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.TripCommands;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseServiceTest {
    @Rule public final AppHarness harness = new AppHarness();
    MapsActivity maps;
    CarLocationActivity car;
    String jobId;

    @Before
    public void setUp() throws Exception {
        maps = harness.logIn("0912345678", "1234");
        car = TripScreens.book(maps);
        jobId = car.getIntent().getStringExtra("JobID");
    }

    @After
    public void tearDown() {
        TripScreens.stopPolling();
    }

    /** The push service hands the server's push to the app. */
    public static void deliver(Map<String, String> data) {
        MyFirebaseService service = Robolectric.buildService(MyFirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("dispatch").setData(data).build());
    }

    @Test
    public void endOfTheRideNotifiesClosesTheCarAndSendsTheRating() {
        Map<String, String> push = TripCommands.reachDst(harness.dispatch, jobId);
        deliver(push);
        NotificationManager notifications = (NotificationManager) harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(push.get("alert"), shadowOf(notifications).getNotification(Integer.parseInt(push.get("id")))
                .extras.getString("android.text"));
        assertEquals("下車", TripScreens.history(maps, jobId, "CurrStatus"));
        assertTrue(AppHarness.waitFor(() -> car.isFinishing() && shadowOf(maps).peekNextStartedActivity() != null));

        ScoreActivity score = AppHarness.next(maps, ScoreActivity.class);
        assertEquals("請幫 港都車隊 司機 168 評分", TripScreens.text(score, R.id.InfoText));
        ((RatingBar) score.findViewById(R.id.Rate)).setRating(4);
        ((EditText) score.findViewById(R.id.Comment)).setText("準時到達");
        score.findViewById(R.id.Cancel).performClick();
        shadowOf(maps).receiveResult(score.getIntent(), shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
        assertEquals("評分成功", TripScreens.prompt(maps, R.id.ok));
        assertEquals("4", TripCommands.job(harness.dispatch, jobId).get("Score"));
        assertEquals("準時到達", TripScreens.history(maps, jobId, "PassengerComment"));
    }

    @Test
    public void driverCancelIsAcknowledgedToTheServerAndShown() {
        Map<String, String> push = TripCommands.driverCancel(harness.dispatch, jobId);
        deliver(push);
        assertTrue(AppHarness.waitFor(() -> "DriverCancel".equals(TripCommands.job(harness.dispatch, jobId).get("Acknowledged"))));
        assertEquals(push.get("alert"), TripScreens.prompt(maps, R.id.ok));
        assertTrue(car.isFinishing());
        assertEquals("訂單取消", TripScreens.history(maps, jobId, "CurrStatus"));
    }
}
