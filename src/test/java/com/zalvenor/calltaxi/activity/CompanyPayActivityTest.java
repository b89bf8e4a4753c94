package com.zalvenor.calltaxi.activity;

import static com.zalvenor.calltaxi.activity.TripScreens.prompt;
import static com.zalvenor.calltaxi.activity.PayScreens.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvenor.calltaxi.AppHarness;
import com.zalvenor.calltaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyPayActivityTest {
    @Rule public final AppHarness harness = new AppHarness();
    CompanyPayActivity pay;

    /** Scans a driver's code and pays its amount with the pay password and a reason. */
    String payByQr(String code, String password) {
        pay.findViewById(R.id.companyPayScanQrButton).performClick();
        scan(pay, code);
        assertTrue(pay.amountDialog.isShowing());
        pay.confirmButton.performClick();
        pay.payPasswordInput.setText(password);
        pay.payReasonInput.setText("拜訪客戶");
        pay.payDoneButton.performClick();
        return prompt(pay);
    }

    /** The pay password that the screen keeps is its hash, not the password itself. */
    void keepsNoPlainPassword(String password) {
        assertFalse(pay.getSharedPreferences("CompanyPay", 0).getAll().containsValue(password));
    }

    static void fill(Dialog dialog, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
    }

    @Test
    public void payByQrAndSeeTheRecord() {
        pay = PayScreens.open(harness, "0912345678", "1234", CompanyPayActivity.class);
        assertTrue(AppHarness.texts(pay.getWindow().getDecorView()).contains("狀態  已可用"));
        assertEquals("付款成功，金額 350 元。", payByQr("J100;350;;P1;;港都車隊;101", "246810"));
        keepsNoPlainPassword("246810");
        pay.findViewById(R.id.companyPayHistoryButton).performClick();
        HistoryPayActivity history = AppHarness.next(pay, HistoryPayActivity.class);
        ListView list = history.listView;
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null));
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(AppHarness.texts(row).containsAll(java.util.List.of("金額:350元", "事由:拜訪客戶", "交易成功")));
    }

    @Test
    public void unreadableCodeAndWrongPasswordPayNothing() {
        pay = PayScreens.open(harness, "0912345678", "1234", CompanyPayActivity.class);
        pay.findViewById(R.id.companyPayScanQrButton).performClick();
        scan(pay, "hello");
        assertEquals("無法辨識,請重新掃描", ShadowToast.getTextOfLatestToast());
        assertNull(pay.amountDialog);
        assertEquals("付款密碼錯誤。", payByQr("J100;350;;P1;;港都車隊;101", "135790"));
    }

    @Test
    public void registerIsNotYetAllowedToPayThenChangeRecoverUnregister() {
        pay = PayScreens.open(harness, "0987654321", "abcd", CompanyPayActivity.class);
        pay.findViewById(R.id.companyPayRegisterButton).performClick();
        fill(pay.registerDialog, new int[] {R.id.companyPayEmployeeIDInput, R.id.companyPayEmployeeNameInput,
                R.id.companyPayPasswordInput, R.id.companyPayConfirmPasswordInput, R.id.companyPayTaxIdInput,
                R.id.companyPayDepartmentInput}, "E2001", "陳美麗", "135790", "135790", "24681357", "物流部");
        pay.registerDialog.findViewById(R.id.companyPayRegisterConfirmButton).performClick();
        assertEquals("註冊成功，待公司審核通過後即可使用。", prompt(pay));
        keepsNoPlainPassword("135790");
        assertTrue(AppHarness.texts(pay.infoLayout).containsAll(java.util.List.of("公司名稱  海港物流有限公司", "狀態  審核中")));
        pay.findViewById(R.id.companyPayScanQrButton).performClick();
        assertEquals("無法使用，狀態為審核中", prompt(pay));

        int[] changeIds = {R.id.companyPayOldPasswordInput, R.id.companyPayNewPasswordInput,
                R.id.companyPayNewPasswordConfirmInput};
        // a new password that the pay dialog could not take, and one left unconfirmed, are refused
        pay.findViewById(R.id.companyPayChangePasswordImage).performClick();
        fill(pay.changePasswordDialog, changeIds, "135790", "1122334", "1122334");
        pay.changePasswordDialog.findViewById(R.id.changePasswordDoneButton).performClick();
        assertEquals("請輸入付款密碼六位數", prompt(pay));
        pay.findViewById(R.id.companyPayChangePasswordImage).performClick();
        fill(pay.changePasswordDialog, changeIds, "135790", "112233", "");
        pay.changePasswordDialog.findViewById(R.id.changePasswordDoneButton).performClick();
        assertEquals("密碼確認錯誤", prompt(pay));
        pay.findViewById(R.id.companyPayChangePasswordImage).performClick();
        fill(pay.changePasswordDialog, changeIds, "135790", "112233", "112233");
        pay.changePasswordDialog.findViewById(R.id.changePasswordDoneButton).performClick();
        assertEquals("付款密碼修改成功。", prompt(pay));
        keepsNoPlainPassword("112233");
        pay.findViewById(R.id.companyPayForgetPasswordLabel).performClick();
        pay.promptDialog.dialog.findViewById(R.id.yes).performClick();
        assertEquals("付款密碼已寄至 meili@mail.example", prompt(pay));
        assertTrue(harness.dispatch.sentMails().get(0).get("Text").endsWith("112233"));

        pay.findViewById(R.id.companyPayUnregisterImage).performClick();
        pay.promptDialog.dialog.findViewById(R.id.yes).performClick();
        assertEquals("企業客戶刪除成功。", prompt(pay));
        assertEquals(View.VISIBLE, pay.registerButton.getVisibility());
    }

    @Test
    public void payReasonsAddEditDelete() {
        pay = PayScreens.open(harness, "0912345678", "1234", CompanyPayActivity.class);
        pay.findViewById(R.id.companyPayReasonLabel).performClick();
        CompanyPayReasonActivity reasons = AppHarness.next(pay, CompanyPayReasonActivity.class);
        ListView list = reasons.listView;
        reasons.addButton.performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("拜訪客戶");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btn_edit).performClick();
        dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("客戶會議");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null && "客戶會議".equals(list.getAdapter().getItem(0))));
        assertEquals(java.util.List.of("客戶會議"), pay.loadPayReasons());
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        reasons.promptDialog.dialog.findViewById(R.id.ok).performClick();
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() == null));
        assertEquals(0, pay.loadPayReasons().size());
    }
    @Test
    public void keypadPayThenFillTheMissingAddress() throws Exception {
        pay = PayScreens.open(harness, "0912345678", "1234", CompanyPayActivity.class);
        String info = java.net.URLEncoder.encode(app.util.AesCipher.encrypt("港都車隊,101", null), "UTF-8");
        pay.findViewById(R.id.companyPayScanQrButton).performClick();
        scan(pay, "https://pay.example/driver?GTKDriverInfo=" + info);
        assertEquals("車隊:港都車隊    隊編:101", pay.amountHintText.getText().toString());
        for (Button key : new Button[] {pay.digitButton1, pay.digitButton2, pay.digitButton5, pay.backspaceButton, pay.digitButton0}) {
            key.performClick();
        }
        pay.confirmButton.performClick();
        pay.payPasswordInput.setText("246810");
        pay.payDoneButton.performClick();
        assertEquals("付款成功，金額 120 元。", prompt(pay));

        pay.findViewById(R.id.companyPayHistoryButton).performClick();
        HistoryPayActivity history = AppHarness.next(pay, HistoryPayActivity.class);
        ListView list = history.listView;
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null));
        list.performItemClick(null, 0, 0);
        fill(history.dialog, new int[] {R.id.editText1, R.id.editText2, R.id.payReasonInput},
                "高雄市前金區中正四路211號", "高雄市苓雅區四維三路2號", "送件");
        history.dialog.findViewById(R.id.confirmBtn).performClick();
        assertEquals("設定成功。", prompt(history));
        assertTrue(AppHarness.waitFor(() -> list.getAdapter() != null));
        assertTrue(AppHarness.texts(list.getAdapter().getView(0, null, list)).containsAll(java.util.List.of(
                "上車地點:高雄市前金區中正四路211號", "下車地點:高雄市苓雅區四維三路2號", "事由:送件", "金額:120元")));
    }
}
