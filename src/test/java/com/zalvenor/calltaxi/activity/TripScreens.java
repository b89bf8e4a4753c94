package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Message;
import android.widget.TextView;

import app.util.MessageCodes;
import db.DatabaseHelper;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps that the tests of a running call share: book a taxi, open a screen from the menu, answer the screens' prompts. */
public class TripScreens {
    /** The car screens that the tests opened: their polls are stopped after each test. */
    public static final List<CarLocationActivity> opened = new ArrayList<>();

    public static void stopPolling() {
        for (CarLocationActivity car : opened) {
            if (car.locationPoller != null) car.locationPoller.stopPolling();
        }
        opened.clear();
    }

    /** Books a taxi at Taipei Main Station as the booking screen does, and opens the screen that follows its car. */
    public static CarLocationActivity book(MapsActivity maps) {
        String send = "%Act=DispatchTaxiFee^ClientOrderID=T1^PnrID=P00000001^PnrPhone=0912345678^County=台北市"
                + "^Town=中正區^Street=北平西路^PSection=^Lane=^Alley=^SubAlley=^RoadNo=3^Lon=121.5170^Lat=25.0478"
                + "^InLineNo=0^TaxiFeeTop=200^TaxiFeeBottom=150^EstimatedTaxiFee=175^AddrMemo=^SpecialNotice="
                + "^TransitDistance=5000^DestAddr=台北市信義區市府路1號^TaxiService=^NeedCars=1^PaymentMethod=Cash"
                + "^Fleet=港都車隊^IsReserve=No$";
        MapsActivity.handler.sendMessage(Message.obtain(MapsActivity.handler, MessageCodes.SEND_DISPATCH, send));
        assertTrue(AppHarness.waitFor(() -> shadowOf(maps).peekNextStartedActivity() != null));
        CarLocationActivity car = AppHarness.next(maps, CarLocationActivity.class);
        opened.add(car);
        assertTrue(AppHarness.waitFor(() -> text(car, R.id.carLocation_carStatus).length() > 0));
        return car;
    }

    /** Opens screen from the map screen's menu. */
    public static <T extends BaseActivity> T fromMenu(MapsActivity maps, Class<T> screen) {
        maps.findViewById(R.id.menu_button).performClick();
        for (int row = 0; row < MapsActivity.MENU.length; row++) {
            if (MapsActivity.MENU[row][1] == screen) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
            }
        }
        return AppHarness.next(maps, screen);
    }

    public static String text(BaseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the screen's prompt once it shows; the prompt is then closed by its right button. */
    public static String prompt(BaseActivity screen) {
        return prompt(screen, R.id.ok);
    }

    /** The message of the screen's prompt once it shows; the prompt's button (R.id.yes or R.id.ok) is then pressed. */
    public static String prompt(BaseActivity screen, int button) {
        assertTrue(AppHarness.waitFor(() -> screen.promptDialog.dialog != null && screen.promptDialog.dialog.isShowing()));
        TextView message = screen.promptDialog.dialog.findViewById(R.id.message);
        String text = message.getVisibility() == TextView.VISIBLE ? message.getText().toString() : "";
        screen.promptDialog.dialog.findViewById(button).performClick();
        return text;
    }

    /** A column of the job's row of the passenger's call history. */
    public static String history(BaseActivity screen, String jobId, String column) {
        try (Cursor cursor = DatabaseHelper.getDatabase(screen).rawQuery(
                "SELECT " + column + " FROM CallHistory0912345678 WHERE JobID = ?", new String[] {jobId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
