package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.address.DatabaseUtil;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My places, from the map screen's menu: added by their address (the geocoding replacement), picked as the pickup. */
@RunWith(RobolectricTestRunner.class)
public class MyAddressActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    MapsActivity maps;

    @Before
    public void setUp() throws Exception {
        maps = harness.logIn("0987654321", "abcd");
    }

    static View row(MyAddressActivity places, int count) {
        ListView list = places.findViewById(R.id.listView1);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count));
        return count == 0 ? null : list.getAdapter().getView(0, null, list);
    }

    static void type(MyAddressActivity places, int id, String text) {
        ((EditText) places.editDialog.findViewById(id)).setText(text);
    }

    @Test
    public void addsAPlaceByItsAddressAndPicksItAsThePickup() {
        MyAddressActivity places = TripScreens.fromMenu(maps, MyAddressActivity.class);
        places.findViewById(R.id.button1).performClick();
        type(places, R.id.editText1, "公司");
        type(places, R.id.editText2, "臺北市信義區市府路1號");
        type(places, R.id.editText3, "3樓");
        places.editDialog.findViewById(R.id.buttonSave).performClick();
        assertEquals("新增成功。", TripScreens.prompt(places, R.id.ok));
        View row = row(places, 1);
        assertTrue(AppHarness.texts(row).contains("臺北市信義區市府路1號(3樓)"));

        row.findViewById(R.id.txLocAddress).performClick();
        assertTrue(places.isFinishing());
        shadowOf(maps).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("臺北市信義區市府路1號(3樓)", maps.pickupEdit.getText().toString());
        assertEquals(25.0375, maps.map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void editRefusesAnUnknownAddressAndDeleteAsksFirst() {
        DatabaseUtil.executeSql(maps, DatabaseUtil.createAddressTableSql);
        DatabaseUtil.insertAddress(maps, "家", "臺北市大安區復興南路一段107號", "25.0429", "121.5437", "");
        MyAddressActivity places = TripScreens.fromMenu(maps, MyAddressActivity.class);
        View row = row(places, 1);
        row.findViewById(R.id.ibEditMyAddress).performClick();
        assertEquals("家", ((EditText) places.editDialog.findViewById(R.id.editText1)).getText().toString());
        assertEquals("確定修改", ((Button) places.editDialog.findViewById(R.id.buttonSave)).getText().toString());
        type(places, R.id.editText2, "無此路100號");
        places.editDialog.findViewById(R.id.buttonSave).performClick();
        assertEquals("錯誤:無法辨識的地址", TripScreens.prompt(places, R.id.ok));
        assertEquals("臺北市大安區復興南路一段107號", places.getAddressList().get(0).getAddress());

        row.findViewById(R.id.ibRemoveMyAddress).performClick();
        TripScreens.prompt(places, R.id.yes); // 取消
        assertEquals(1, places.getAddressList().size());
        row.findViewById(R.id.ibRemoveMyAddress).performClick();
        TripScreens.prompt(places, R.id.ok); // 刪除
        row(places, 0);
    }
}
