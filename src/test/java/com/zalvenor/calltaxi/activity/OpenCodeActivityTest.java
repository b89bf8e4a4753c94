package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A registered passenger (0955000111 of the seed data, still pending) whose registration the app kept. */
@RunWith(RobolectricTestRunner.class)
public class OpenCodeActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    LoginActivity login;
    OpenCodeActivity open;

    @Before
    public void setUp() throws Exception {
        harness.app().getSharedPreferences("NewRegister", 0).edit().putString("CountryCode", "886")
                .putString("PnrPhone", "0955000111").putString("PnrPwd", "5678").putString("PnrName", "林志強")
                .putString("Reason", "註冊成功，請輸入開通碼。").commit();
        login = harness.launch();
        open = AppHarness.next(login, OpenCodeActivity.class);
    }

    String verify(String code) {
        open.promptDialog.dismiss();
        ((EditText) open.findViewById(R.id.editText4)).setText(code);
        open.findViewById(R.id.buttonVerify).performClick();
        AppHarness.waitFor(() -> open.promptDialog.dialog != null && open.promptDialog.dialog.isShowing());
        TextView title = open.promptDialog.dialog.findViewById(R.id.title);
        TextView message = open.promptDialog.dialog.findViewById(R.id.message);
        return title.getText() + "|" + message.getText();
    }

    @Test
    public void theServersCodeActivatesThePassengerWhoThenLogsIn() {
        open.findViewById(R.id.textView5).performClick();
        assertTrue(AppHarness.waitFor(() -> harness.dispatch.activationCode("0955000111") != null
                && open.promptDialog.dialog != null));
        assertEquals("|開通成功，您的帳戶已可使用。", verify(harness.dispatch.activationCode("0955000111")));
        open.promptDialog.dialog.findViewById(R.id.ok).performClick();
        assertTrue(open.isFinishing());
        SharedPreferences account = open.getSharedPreferences("Account", 0);
        assertEquals("5678", account.getString("PassWord", ""));
        assertEquals("", open.getSharedPreferences("NewRegister", 0).getString("PnrPhone", ""));

        ((EditText) login.findViewById(R.id.login_phone_input)).setText("0955000111");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("5678");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(MapsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyOrWrongCodeActivatesNothing() {
        assertEquals("請輸入開通碼|", verify(""));
        assertEquals("|開通碼錯誤，請重新輸入。", verify("000000"));
        assertEquals("0", harness.dispatch.passenger("0955000111").get("Activated"));
    }
}
