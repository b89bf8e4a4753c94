package com.zalvenor.calltaxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    LoginActivity login;
    RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        login = harness.launch();
        login.findViewById(R.id.login_new_register).performClick();
        assertEquals(login.registerRequestCode, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        register = AppHarness.next(login, RegisterActivity.class);
    }

    void fill(String name, String phone, String introducer, String password, String confirm) {
        ((EditText) register.findViewById(R.id.name)).setText(name);
        ((EditText) register.findViewById(R.id.phone)).setText(phone);
        ((EditText) register.findViewById(R.id.email)).setText("datong@mail.example");
        ((EditText) register.findViewById(R.id.introducer)).setText(introducer);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        ((EditText) register.findViewById(R.id.confirmPassword)).setText(confirm);
    }

    /** Picks the index-th entry of the list that a birthday button opens. */
    void pick(int buttonId, int index) {
        register.findViewById(buttonId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    String submit() {
        register.findViewById(R.id.submit).performClick();
        return ((TextView) register.promptDialog.dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void registerKeepsThePassengerPendingAndOpensActivation() {
        fill("張大同", "0933222111", "0912345678", "abc123", "abc123");
        pick(R.id.year, 10);
        pick(R.id.month, 4);
        pick(R.id.day, 19);
        String year = ((Button) register.findViewById(R.id.year)).getText().toString();
        register.findViewById(R.id.submit).performClick();
        assertTrue(AppHarness.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null));

        Map<String, String> p = harness.dispatch.passenger("0933222111");
        assertEquals("0", p.get("Activated"));
        assertEquals("abc123", p.get("PnrPwd"));
        assertEquals(year + "/05/20", p.get("Birthday"));
        assertNotNull(harness.dispatch.activationCode("0933222111"));
        OpenCodeActivity open = AppHarness.next(register, OpenCodeActivity.class);
        assertTrue(register.isFinishing());
        assertEquals("張大同", ((TextView) open.findViewById(R.id.textView1)).getText().toString());
        assertEquals("0933222111", ((TextView) open.findViewById(R.id.textView2)).getText().toString());
        assertTrue(((TextView) open.findViewById(R.id.textView3)).getText().toString().startsWith("註冊成功"));
    }

    @Test
    public void theScreensChecksRefuseBadInput() {
        pick(R.id.year, 10);
        pick(R.id.month, 0);
        fill("張大同", "0933222111", "", "abc", "abc");
        assertEquals("密碼至少要有6個字。", submit());
        fill("", "0933222111", "", "abc123", "abc123");
        assertEquals("請輸入您的姓氏。", submit());
        fill("張大同", "0933222111", "0933222111", "abc123", "abc123");
        assertEquals("介紹人不可與註冊號碼相同。", submit());
        fill("張大同", "0933222111", "", "abc123", "abc124");
        assertEquals("確認密碼錯誤，請重新輸入密碼。", submit());
        assertEquals("", ((EditText) register.findViewById(R.id.password)).getText().toString());
        fill("張大同", "0933222111", "", "abc123", "abc123");
        assertEquals("生日格式有誤。", submit());
        pick(R.id.day, 0);
        fill("張大同", "12345", "", "abc123", "abc123");
        assertEquals("手機電話格式錯誤，請重新輸入。", submit());
        fill("張大同", "0933222111", "", "abc123", "abc123");
        ((EditText) register.findViewById(R.id.email)).setText("datong@mail");
        assertEquals("E-Mail格式錯誤，請重新輸入。", submit());
        assertNull(harness.dispatch.passenger("0933222111"));
        assertNull(harness.dispatch.passenger("12345"));
    }
}
