package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.TripCommands;

@RunWith(RobolectricTestRunner.class)
public class BlackTaxiActivityTest {
    @Rule public final AppHarness harness = new AppHarness();

    @Test
    public void listsTheBlackListAndRemovesACar() {
        BlackTaxiActivity black = TripScreens.fromMenu(harness.logIn("0912345678", "1234"), BlackTaxiActivity.class);
        ListView list = black.findViewById(R.id.listView);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppHarness.texts(row).contains("車牌:TAX-9051"));
        row.findViewById(R.id.btn_delete_blacktaxi).performClick();
        assertEquals("移除成功。", TripScreens.prompt(black, R.id.ok));
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        assertEquals("B0002", TripCommands.blackList(harness.dispatch, "0912345678").get(0).get("ID"));
    }
}
