package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import tech.velreto.tpdirect.api.TPDSetup;

@RunWith(RobolectricTestRunner.class)
public class DirectPayCardTest {
    @Rule public final AppHarness harness = new AppHarness();

    @Before
    public void setUp() throws Exception {
        shadowOf(harness.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the SDK keeps the context of the process's first call: this test's app is a new process
        TPDSetup.getInstance(harness.app());
    }

    static void type(DirectPayBindCardActivity bind, String number, String month, String year, String ccv) {
        ((EditText) bind.findViewById(R.id.b)).setText(number);
        ((EditText) bind.findViewById(R.id.c)).setText(month);
        ((EditText) bind.findViewById(R.id.d)).setText(year);
        ((EditText) bind.findViewById(R.id.a)).setText(ccv);
    }

    static int cards(DirectPayAllCardActivity list) {
        return list.listView.getAdapter() == null ? -1 : list.listView.getAdapter().getCount();
    }

    static View card(DirectPayAllCardActivity list, int i) {
        return list.listView.getAdapter().getView(i, null, list.listView);
    }

    @Test
    public void listSetsTheDefaultRemovesACardAndOpensTheRecords() {
        DirectPayAllCardActivity list = PayScreens.open(harness, "0987654321", "abcd", DirectPayAllCardActivity.class);
        assertTrue(AppHarness.waitFor(() -> cards(list) == 2));
        assertTrue(AppHarness.texts(card(list, 1)).contains("卡號  3567 - 78** - **** - 0011"));
        assertTrue(AppHarness.texts(card(list, 1)).contains("發卡銀行  港都銀行"));
        assertEquals(View.INVISIBLE, card(list, 0).findViewById(R.id.btn_def_cc).getVisibility());
        card(list, 1).findViewById(R.id.btn_def_cc).performClick();
        assertEquals("卡片末四碼  0011\n預設卡設定成功。", TripScreens.prompt(list));
        assertTrue(AppHarness.waitFor(() -> cards(list) == 2
                && card(list, 1).findViewById(R.id.btn_def_cc).getVisibility() == View.INVISIBLE));
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.btn_def_cc).getVisibility());
        card(list, 0).findViewById(R.id.view_rm_cc).performClick();
        assertEquals("確定刪除此張信用卡?", TripScreens.prompt(list));
        assertEquals("卡片末四碼  4242\n移除成功。", TripScreens.prompt(list));
        assertTrue(AppHarness.waitFor(() -> cards(list) == 1));
        list.historyButton.performClick();
        Intent records = shadowOf(list).getNextStartedActivity();
        assertEquals(HistoryPayActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("DirectPay_GetPayRecords", records.getStringExtra("SubAct"));
    }

    @Test
    public void formGradesEachFieldAndTheUnpaidGatewayFailsThePrime() {
        List<String> asked = new CopyOnWriteArrayList<>();
        BiFunction<String, String, String> unpaid = harness.gateway.answer;
        harness.gateway.answer = (path, body) -> {
            asked.add(path);
            return unpaid.apply(path, body);
        };
        harness.launch(); // NetworkService reads Config.txt: the gateway is the stand-in on 127.0.0.1
        DirectPayBindCardActivity bind = Robolectric.buildActivity(DirectPayBindCardActivity.class,
                new Intent(harness.app(), DirectPayBindCardActivity.class)).setup().get();
        type(bind, "378282246310005", "", "", "");
        assertEquals("3782 822463 10005", ((EditText) bind.findViewById(R.id.b)).getText().toString());
        type(bind, "4242424242424241", "", "", "");
        assertEquals("Invalid Card Number", bind.statusText.getText().toString());
        type(bind, "4242424242424242", "13", "30", "");
        assertEquals("Invalid Expiration Date", bind.statusText.getText().toString());
        type(bind, "4242424242424242", "12", "30", "12a");
        assertEquals("Invalid CCV", bind.statusText.getText().toString());
        assertFalse(bind.submitButton.isEnabled());
        type(bind, "4242424242424242", "12", "30", "123");
        assertTrue(bind.submitButton.isEnabled());
        bind.submitButton.performClick();
        assertEquals("信用卡驗證失敗", TripScreens.prompt(bind));
        assertEquals(List.of("/directpay/getprimeforapp"), asked);
    }

    @Test
    public void paidGatewaysPrimeBindsTheCardAndTheListShowsIt() {
        harness.gateway.answer = (path, body) -> {
            Matcher m = Pattern.compile("\"cardnumber\":\"(\\d{6})\\d*(\\d{4})\"").matcher(body);
            return m.find() ? "{\"status\":0,\"msg\":\"Success\",\"card_identifier\":\"id" + m.group(2)
                    + "\",\"card\":{\"prime\":\"prime" + m.group(1) + m.group(2) + "\"},\"cardinfo\":{\"bincode\":\""
                    + m.group(1) + "\",\"lastfour\":\"" + m.group(2) + "\"}}" : "{\"status\":88004,\"msg\":\"bad\"}";
        };
        DirectPayAllCardActivity list = PayScreens.open(harness, "0912345678", "1234", DirectPayAllCardActivity.class);
        assertEquals("若要使用請由下方新增信用卡", TripScreens.prompt(list));
        list.addCardButton.performClick();
        DirectPayBindCardActivity bind = AppHarness.next(list, DirectPayBindCardActivity.class);
        type(bind, "4242424242424242", "12", "30", "123");
        bind.submitButton.performClick();
        assertEquals("卡片末四碼  4242\n新增成功。", TripScreens.prompt(bind));
        assertTrue(bind.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list); // back on the list
        assertTrue(AppHarness.waitFor(() -> cards(list) == 1));
        assertTrue(AppHarness.texts(card(list, 0)).contains("卡號  4242 - 42** - **** - 4242"));
    }
}
