package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    LoginActivity login;
    MapsActivity maps;
    InformationActivity info;

    @Before
    public void setUp() throws Exception {
        maps = harness.logIn("0912345678", "1234");
        login = harness.login;
        info = TripScreens.fromMenu(maps, InformationActivity.class);
    }

    /** The prompt's title and message once the reply to the last request shows. */
    String prompt() {
        AppHarness.waitFor(() -> info.promptDialog.dialog != null && info.promptDialog.dialog.isShowing());
        return ((TextView) info.promptDialog.dialog.findViewById(R.id.title)).getText() + "|"
                + ((TextView) info.promptDialog.dialog.findViewById(R.id.message)).getText();
    }

    String changePassword(String old, String password, String confirm) {
        info.promptDialog.dismiss();
        ((EditText) info.findViewById(R.id.edit_cname)).setText(old);
        ((EditText) info.findViewById(R.id.edit_cid)).setText(password);
        ((EditText) info.findViewById(R.id.edit_cphone)).setText(confirm);
        info.findViewById(R.id.button_contact).performClick();
        return prompt();
    }

    @Test
    public void changePnrDataUpdatesTheServerAndTheAccount() {
        assertEquals("王小明", ((TextView) info.findViewById(R.id.text_cname_input)).getText().toString());
        assertEquals("0912345678", ((TextView) info.findViewById(R.id.text_cphone_input)).getText().toString());
        ((EditText) info.findViewById(R.id.edit_passemail)).setText("ming@mail.example");
        ((EditText) info.findViewById(R.id.edit_pass_company)).setText("月光^科技");
        info.findViewById(R.id.radio_pass2).performClick();
        info.findViewById(R.id.button_pass_confirm).performClick();
        assertEquals("|修改資料成功。", prompt());
        assertEquals("ming@mail.example", harness.dispatch.passenger("0912345678").get("Email"));
        assertEquals("月光科技", harness.dispatch.passenger("0912345678").get("PnrCompany"));
        assertEquals("小姐", harness.dispatch.passenger("0912345678").get("PnrTitle"));
        assertEquals("1985/03/12", harness.dispatch.passenger("0912345678").get("Birthday"));
        assertEquals("ming@mail.example", info.getSharedPreferences("Account", 0).getString("Email", ""));
    }

    @Test
    public void changePasswordOnTheSecondTab() {
        ViewGroup tabs = info.findViewById(R.id.tabs_aainformation);
        assertEquals("密碼設定", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertTrue(info.findViewById(R.id.button_contact).isShown());
        assertEquals("|修改密碼成功。", changePassword("1234", "abc123", "abc123"));
        assertEquals("abc123", harness.dispatch.passenger("0912345678").get("PnrPwd"));
        assertEquals("abc123", NetworkService.password);
        assertEquals("abc123", info.getSharedPreferences("Account", 0).getString("PassWord", ""));
        assertEquals("", ((EditText) info.findViewById(R.id.edit_cid)).getText().toString());
    }

    @Test
    public void changePasswordChecks() {
        assertEquals("|錯誤:密碼至少要有6個字。", changePassword("1234", "abc12", "abc12"));
        assertEquals("|錯誤:原始密碼與新密碼相同", changePassword("abc123", "abc123", "abc123"));
        assertEquals("|原始密碼錯誤", changePassword("4321", "abc123", "abc123"));
        assertEquals("|新密碼確認錯誤", changePassword("1234", "abc123", "abc124"));
        assertEquals("1234", harness.dispatch.passenger("0912345678").get("PnrPwd"));
    }

    @Test
    public void deleteAccountClosesEveryScreen() {
        info.findViewById(R.id.button_del_passenger).performClick();
        assertEquals("是否確認刪除本帳號?|確定刪除後無法回復 需重新註冊", prompt());
        info.promptDialog.dialog.findViewById(R.id.ok).performClick();
        assertTrue(AppHarness.waitFor(() -> harness.dispatch.passenger("0912345678") == null
                && info.promptDialog.dialog != null));
        assertEquals("刪除帳號成功|確定後離開APP", prompt());
        info.promptDialog.dialog.findViewById(R.id.ok).performClick();
        AppHarness.waitFor(() -> info.isFinishing());
        assertTrue(info.isFinishing() && maps.isFinishing() && login.isFinishing());
        assertNull(info.getSharedPreferences("Account", 0).getString("PhoneNum", null));
    }
}
