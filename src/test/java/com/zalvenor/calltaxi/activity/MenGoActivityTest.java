package com.zalvenor.calltaxi.activity;

import static com.zalvenor.calltaxi.activity.TripScreens.prompt;
import static com.zalvenor.calltaxi.activity.PayScreens.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenGoActivityTest {
    @Rule public final AppHarness harness = new AppHarness();

    static boolean bonusShows(MenGoActivity mengo, String points) {
        return AppHarness.waitFor(() -> mengo.bonusText.getText().toString().equals("剩餘點數  " + points)
                && mengo.progressDialog == null);
    }

    @Test
    public void scanDriverAndUsePointsThenSeeTheRecord() {
        MenGoActivity mengo = PayScreens.open(harness, "0912345678", "1234", MenGoActivity.class);
        assertEquals("卡片號碼  8800123456789012", mengo.cardNoText.getText().toString());
        assertTrue(bonusShows(mengo, "500"));
        mengo.scanButton.performClick();
        scan(mengo, "J200;350;;P9;;港都車隊;101");
        assertTrue(bonusShows(mengo, "500"));
        assertEquals("200", mengo.discountEdit.getText().toString());
        assertEquals("折抵後再支付現金 150 元", mengo.hintText.getText().toString());
        mengo.cutButton.performClick();
        assertEquals("折抵成功，請以現金支付 150 元。", prompt(mengo));
        assertTrue(mengo.isFinishing());

        MenGoActivity again = TripScreens.fromMenu(MapsActivity.getInstance(), MenGoActivity.class);
        assertTrue(bonusShows(again, "300"));
        again.historyButton.performClick();
        HistoryPayActivity history = AppHarness.next(again, HistoryPayActivity.class);
        ListView list = history.listView;
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null));
        assertTrue(AppHarness.texts(list.getAdapter().getView(0, null, list)).containsAll(
                List.of("金額:350元", "折抵 200 點，現金支付 150 元", "卡片號碼 8800123456789012")));
    }

    @Test
    public void bindQueryAndUnbindACard() {
        MenGoActivity mengo = PayScreens.open(harness, "0987654321", "abcd", MenGoActivity.class);
        assertEquals(View.VISIBLE, mengo.bindButton.getVisibility());
        for (String ident : new String[] {"b999999999", "b223344556"}) {
            mengo.bindButton.performClick();
            ((EditText) mengo.dialog.findViewById(R.id.editBindCardNo)).setText("8800555566667777");
            ((EditText) mengo.dialog.findViewById(R.id.editIdent)).setText(ident);
            mengo.dialog.findViewById(R.id.buttonBind).performClick();
            assertEquals(ident.startsWith("b9") ? "卡片號碼或身分證號有誤。" : "綁定成功。", prompt(mengo));
        }
        assertTrue(bonusShows(mengo, "80"));
        assertEquals(View.VISIBLE, mengo.cardLayout.getVisibility());
        mengo.unbindButton.performClick();
        mengo.promptDialog.dialog.findViewById(R.id.yes).performClick();
        assertEquals("解除綁定成功。", prompt(mengo));
        assertEquals(View.VISIBLE, mengo.bindButton.getVisibility());
        assertEquals("", harness.dispatch.passenger("0987654321").get("MeNGoCardNo"));
    }
}
