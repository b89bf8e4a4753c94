/*
 * Collects a passenger's sign-up details, checks them on the device and sends them as a '^'-joined
 * Register request through RequestTask. Server replies come back through parseResponse, which
 * decrypts each record, picks out tagged fields and branches on the Act value. When
 * NetworkService.directRegister is false, a Register reply stores the form in the "NewRegister"
 * preferences and opens OpenCodeActivity. onCreate checks those same preferences so that a pending
 * activation reopens that screen. The birthday, country-code and contact-permission dialogs fill
 * the views that the submit handler reads back.
 */
package com.zalvenor.calltaxi.activity;

import app.util.AesCipher;
import app.util.AlphanumericWatcher;
import app.util.ClickFeedbackTask;
import app.util.ForbiddenCharWatcher;
import app.util.TagClickListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// 帳號註冊畫面
public class RegisterActivity extends BaseActivity {
    TextView countryCodeLabel = null;
    /**
     * The text shows the chosen country name and the tag holds its code. Both the submit handler
     * and the Register reply branch read the tag with getTag().toString(). onCreate and
     * showCountryCodePicker are the only places that set it.
     */
    Button countryCodeButton = null;
    Button submitButton = null;

    EditText nameInput = null;
    EditText phoneInput = null;
    EditText emailInput = null;
    EditText introducerInput = null;

    EditText passwordInput = null;
    EditText confirmPasswordInput = null;

    RadioButton mrRadio = null;
    RadioButton missRadio = null;

    Button yearButton = null;
    Button monthButton = null;
    Button dayButton = null;

    boolean pendingFlag = false;

    AlertDialog noContactReadPermissionDialog = null;
    AlertDialog contactPermissionDialog = null; // 讀取聯絡人權限警告
    /**
     * Checked and requested by loadEmailFromContacts. onRequestPermissionsResult looks only at
     * grantResults[0], which lines up with the single entry here.
     */
    String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Holds the open country picker so that showCountryCodePicker can dismiss it before building a
     * new one.
     */
    AlertDialog countryDialog = null;
    /**
     * Action of the Intent wrapped in the PendingIntent that sendSMSFromBundle passes to
     * SmsManager as the sent callback.
     */
    public static String SMS_ACTION = "com.gotaxiking.sendmsg";

    @Override
    public Bundle parseResponse(String data, String myActName, String nowType, boolean shouldError) {
        Bundle bundle = new Bundle();
        String act = "";
        try {
            String[] dataArray = data.split(recordSeparator);
            String result = "", reason = "", smsContent = "", smsPhoneNo = "", smsMachinePhoneNo = "", pnrPhone = "", email = "";
            for (String dataItem : dataArray) {
                // The check runs before each record. The record that first sets act to myActName
                // is still parsed in full, and the loop stops at the next record. With an empty
                // myActName, every record is read.
                if (myActName.equals("") || !act.equals(myActName)) {
                    dataItem = dataItem.replaceAll(startMarker, "");
                    String dataItemDecode = AesCipher.decrypt(dataItem, null);
                    // A record with no '^' adds no tags but is still logged below.
                    if (dataItemDecode.indexOf("^") != -1) {
                        String[] dataAtt = dataItemDecode.split("\\^");
                        for (String str : dataAtt) {
                            int pos = str.indexOf("=");
                            if (pos != -1) {
                                String tag = str.substring(0, pos);
                                String val = str.substring(pos + 1);
                                switch (tag) {
                                    case "Act": {
                                        act = val;
                                        break;
                                    }
                                    case "PnrID": {
                                        // Written straight into the shared
                                        // NetworkService.passengerId, so it takes effect even when
                                        // the act turns out not to match.
                                        NetworkService.passengerId = val;
                                        break;
                                    }
                                    case "Result": {
                                        result = val;
                                        break;
                                    }
                                    case "Reason": {
                                        reason = val;
                                        break;
                                    }
                                    case "Email": {
                                        email = val;
                                        break;
                                    }
                                    case "PnrPhone": {
                                        pnrPhone = val;
                                        break;
                                    }
                                    case "SMSPhoneNo": {
                                        smsPhoneNo = val;
                                        break;
                                    }
                                    case "SMSMachinePhoneNo": {
                                        smsMachinePhoneNo = val;
                                        break;
                                    }
                                    case "SMSContent": {
                                        smsContent = val;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    NetworkService.log("Act", dataItemDecode);

                } else {
                    break;
                }
            }
            // Final copies are needed because the Runnables and dialog listeners below capture
            // them after this method has returned.
            final String savedSmsContent = smsContent;
            final String smsPhoneNo2 = smsPhoneNo;
            final String phoneNumber = smsMachinePhoneNo;
            boolean isBreak = act.equals(myActName);
            if (myActName.equals("") || isBreak) {
                if (act.equals("Register")) {
                    // The stored values come from the form views, not from the reply; only Reason
                    // comes from the server. onCreate treats non-empty PnrPhone, CountryCode and
                    // Reason as a pending activation, so all three must be written here for that
                    // screen to reopen next time.
                    if (!NetworkService.directRegister) {
                        String CountryCode = countryCodeButton.getTag().toString();
                        String pnrPhone2 = phoneInput.getText().toString();
                        String pnrPwd = passwordInput.getText().toString();
                        String pnrName = nameInput.getText().toString();
                        String pnrTitle = "";
                        if (mrRadio.isChecked()) {
                            pnrTitle = "先生";
                        } else if (missRadio.isChecked()) {
                            pnrTitle = "小姐";
                        }
                        String email2 = emailInput.getText().toString();
                        SharedPreferences.Editor editor = getSharedPreferences("NewRegister", MODE_PRIVATE).edit();
                        editor.putString("CountryCode", CountryCode);
                        editor.putString("PnrPhone", pnrPhone2);
                        editor.putString("PnrPwd", pnrPwd);
                        editor.putString("PnrName", pnrName);
                        editor.putString("PnrTitle", pnrTitle);
                        editor.putString("CountryCode", CountryCode);
                        editor.putString("Email", email2);
                        editor.putString("Reason", reason);
                        // commit() writes synchronously, so the values are saved before
                        // OpenCodeActivity is started below.
                        editor.commit();
                        // runOnUiThread puts the navigation and finish() on the main thread,
                        // whichever thread calls parseResponse.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                Intent intent = new Intent(); // 註冊成功需開通帳號
                                intent.setClass(activity, OpenCodeActivity.class); // 開通帳號
                                openActivity(intent, 0);
                                finish();
                            }
                        });
                    } else {
                        // A result of "0" counts as success. Only the success dialog closes the
                        // screen with RESULT_OK and the incoming intent. On failure the form stays
                        // open so the user can correct it.
                        if (result.equals("0")) {
                            showMessage(R.drawable.info, "註冊成功", reason, new TagClickListener() {
                                @Override
                                public void onClick(View view) {
                                    super.onClick(view);
                                    setResult(Activity.RESULT_OK, getIntent());
                                    finish();
                                }
                            });
                        } else {
                            showMessage(R.drawable.info2, "註冊失敗", reason, new TagClickListener() {
                                @Override
                                public void onClick(View view) {
                                    super.onClick(view);
                                }
                            });
                        }
                    }
                } else if (act.equals("VerifyOpenCode")) {
                    // A non-zero result switches to the info3 icon and leaves the listener null. A
                    // success fills in a default message when Reason is empty and closes the
                    // screen when the dialog is clicked.
                    int btnImageResID = R.drawable.info;
                    TagClickListener listener = null;
                    if (!result.equals("0")) {
                        btnImageResID = R.drawable.info3;
                    } else {
                        if (reason.equals("")) {
                            reason = "開通成功，您的帳戶已可使用。";
                        }
                        listener = new TagClickListener() {
                            @Override
                            public void onClick(View view) {
                                super.onClick(view);
                                finish();
                            }
                        };
                    }
                    showMessage(btnImageResID, "", reason, listener);

                } else if (act.equals("RequestPassword")) {
                    // On success with an empty Reason, the message includes the Email value from
                    // the reply when one was sent. Otherwise it uses a generic
                    // sent-to-your-mailbox text.
                    int btnImageResID = R.drawable.info;
                    if (!result.equals("0")) {
                        btnImageResID = R.drawable.info3;
                    } else {
                        if (reason.equals("")) {
                            if (!email.equals("")) {
                                reason = "查詢成功，密碼已送至您的信箱:\r\n" + email + "。";
                            } else {
                                reason = "查詢成功，密碼已送至您的信箱。";
                            }
                        }
                    }
                    showMessage(btnImageResID, reason);
                } else if (act.equals("GiveMeActivateSMSContent")) {
                    // The dialog is posted through handler and shows SMSContent. OK either opens
                    // an SMS app addressed to SMSMachinePhoneNo with the body prefilled, or opens
                    // the dialer on that number. NetworkService.activateBySms chooses which.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                            dialog.setTitle(R.string.please_notify);
                            dialog.setMessage(savedSmsContent);
                            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int whichButton) {
                                    Intent it;
                                    Uri uri;
                                    if (NetworkService.activateBySms) {
                                        try {
                                            it = new Intent(Intent.ACTION_SENDTO);
                                            // Uri.encode escapes the number for the smsto: URI.
                                            // The tel: branch below concatenates the number as-is.
                                            uri = Uri.parse("smsto:" + Uri.encode(phoneNumber));
                                            it.setData(uri);
                                            it.putExtra("sms_body", savedSmsContent);
                                            startActivity(it);
                                        } catch (Exception ex) {
                                            try {
                                                it = new Intent(Intent.ACTION_SENDTO);
                                                uri = Uri.parse("smsto:" + Uri.encode(phoneNumber));
                                                it.setData(uri);
                                                it.putExtra("sms_body", savedSmsContent);
                                                startActivity(it);
                                            } catch (Exception ex2) {
                                                // Reached only when both attempts to start the SMS
                                                // app throw. The user is told to phone instead.
                                                Toast.makeText(activity, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        String uriString = "tel:" + phoneNumber;
                                        uri = Uri.parse(uriString);
                                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                        startActivity(intent);
                                    }
                                }
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        }
                    });
                } else if (act.equals("AccountStatus")) {
                    // On success the message is sent straight through SmsManager, with the
                    // PnrPhone value as the body and SMSPhoneNo as the recipient. On failure a
                    // message is shown only when Reason is non-empty.
                    if (result.equals("0")) {
                        Bundle b = new Bundle();
                        b.putString("SMSMessage", pnrPhone); // 要傳送的簡訊內容
                        b.putString("SMSPhoneNo", smsPhoneNo2); // 要傳送的接收電話號碼
                        sendSMSFromBundle(b);
                    } else {
                        if (!reason.equals("")) {
                            showMessage(R.drawable.info3, reason);
                        }
                    }
                } else {
                    // An act that matches myActName but is not one of the branches above is
                    // reported back as not handled.
                    isBreak = false;
                }
            }
            bundle.putBoolean("isBreak", isBreak);
        } catch (Exception ex) {
            // Any exception while decoding or handling forces isBreak to false, so the caller
            // never sees a half-handled reply as handled.
            NetworkService.log("Ex", ex.getMessage());
            if (bundle.containsKey("isBreak")) {
                bundle.remove("isBreak");
            }
            bundle.putBoolean("isBreak", false);
        }
        return bundle;
    }

    /**
     * Sends without opening an SMS app, and only when the bundle carries both SMSMessage and
     * SMSPhoneNo. Otherwise nothing happens. The work runs on the UI thread so that the failure
     * toast can be shown.
     */
    private void sendSMSFromBundle(Bundle bundle){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bundle != null && bundle.containsKey("SMSMessage") && bundle.containsKey("SMSPhoneNo")) {
                    String message = bundle.getString("SMSMessage");
                    String phonenumber = bundle.getString("SMSPhoneNo");
                    SmsManager sms = SmsManager.getDefault();
                    try {
                        // From Android 12 (API S) a PendingIntent must declare its mutability, so
                        // FLAG_IMMUTABLE is used there and FLAG_ONE_SHOT before it. Any exception
                        // from the send shows the phone-to-activate toast.
                        sms.sendTextMessage(phonenumber, null, message, PendingIntent.getActivity(activity, 0, new Intent(SMS_ACTION), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT), null);
                    } catch (Exception e) {
                        Toast.makeText(activity, "無法傳送簡訊，請電洽開通。", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle("會員註冊");

        initActivity();
        // All view fields are bound here, before any listener or the preference check below can
        // read them.
        countryCodeLabel = findViewById(R.id.countryCodeLabel);
        countryCodeButton = findViewById(R.id.countryCode);
        submitButton = findViewById(R.id.submit);

        nameInput = findViewById(R.id.name);
        phoneInput = findViewById(R.id.phone);
        emailInput = findViewById(R.id.email);
        introducerInput = findViewById(R.id.introducer);

        passwordInput = findViewById(R.id.password);
        confirmPasswordInput = findViewById(R.id.confirmPassword);

        mrRadio = findViewById(R.id.mrRadio);
        missRadio = findViewById(R.id.missRadio);

        yearButton = findViewById(R.id.year);
        monthButton = findViewById(R.id.month);
        dayButton = findViewById(R.id.day);

        nameInput.addTextChangedListener(new ForbiddenCharWatcher(activity, nameInput));
        phoneInput.addTextChangedListener(new ForbiddenCharWatcher(activity, phoneInput));
        emailInput.addTextChangedListener(new ForbiddenCharWatcher(activity, emailInput));
        passwordInput.addTextChangedListener(new AlphanumericWatcher(activity, passwordInput));
        confirmPasswordInput.addTextChangedListener(new AlphanumericWatcher(activity, confirmPasswordInput));
        // 設定國碼

        if (NetworkService.otherAreas.length > 0) {
            // Each otherAreas entry is a "name,code" string. The first entry becomes the default,
            // with the name as the button text and the code as the tag.
            String country[] = NetworkService.otherAreas[0].split(",");
            countryCodeButton.setText(country[0]);
            countryCodeButton.setTag(country[1]);
        }
        // With exactly one area there is nothing to choose, so the label and picker are hidden.
        // With zero or several areas they stay visible.
        if (NetworkService.otherAreas.length == 1) { // 只有一個國碼
            countryCodeLabel.setVisibility(View.GONE);
            countryCodeButton.setVisibility(View.GONE);
        } else {
            countryCodeLabel.setVisibility(View.VISIBLE);
            countryCodeButton.setVisibility(View.VISIBLE);
        }
        countryCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressLint("StaticFieldLeak") ClickFeedbackTask cft = new ClickFeedbackTask(view);
                cft.start();
                showCountryCodePicker(activity, countryCodeButton);
            }
        });

        // Only the label changes here. The request sent is the same either way, and the difference
        // lies in how parseResponse handles the Register reply.
        if (NetworkService.directRegister) {
            submitButton.setText("註冊帳號");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressLint("StaticFieldLeak") ClickFeedbackTask cft = new ClickFeedbackTask(view);
                cft.start();
                // Only one message is shown, the last one assigned. The empty-phone check is
                // separate from the else-if chain, so a later check can overwrite it. For example,
                // an empty phone with a 4-character password shows the password message.
                String alertMessage = "";
                String CountryCode = countryCodeButton.getTag().toString();
                String pnrPhone = phoneInput.getText().toString();
                String pnrPwd = passwordInput.getText().toString();
                String pnrName = nameInput.getText().toString();
                String email = emailInput.getText().toString();
                String introducer = introducerInput.getText().toString();
                String year = yearButton.getText().toString();
                String month = monthButton.getText().toString();
                String day = dayButton.getText().toString();
                // isBirthdayValid returns true while any field is empty. The extra checks here
                // make all three fields required and also keep the day within the chosen month.
                boolean isBirthdayOk = isBirthdayValid() && !year.equals("") && !month.equals("") && !day.equals("");

                if (pnrPhone.length() == 0) {
                    alertMessage = "帳號輸入錯誤，請重新輸入。";
                }
                if (pnrPwd.length() < 6) {
                    alertMessage = "密碼至少要有6個字。";
                } else if (pnrName.length() == 0) {
                    alertMessage = "請輸入您的姓氏。";
                } else if (introducer.trim().equals(pnrPhone.trim())) {
                    alertMessage = "介紹人不可與註冊號碼相同。";
                } else if (!confirmPasswordInput.getText().toString().equals(pnrPwd)) {
                    passwordInput.setText("");
                    confirmPasswordInput.setText("");
                    alertMessage = "確認密碼錯誤，請重新輸入密碼。";
                } else if (!isBirthdayOk) {
                    alertMessage = "生日格式有誤。";
                }
                if (!alertMessage.equals("")) {
                    showMessage("輸入格式有誤!", alertMessage, null);
                    return;
                }
                // An empty email is accepted, but a non-empty one must pass isValidEmail. When
                // both checks fail, the phone message takes priority.
                boolean isEmailValid = email.length() == 0 || NetworkService.isValidEmail(email);
                boolean isPhoneValid = NetworkService.isValidPhone(pnrPhone);
                SharedPreferences prefer = getSharedPreferences("FCM", MODE_PRIVATE);
                // Falls back to an empty string when no token has been stored under "FCM".
                String FCMRegistrationID = prefer.getString("registration_token", "");
                if (isPhoneValid && isEmailValid) {
                    String pnrTitle = "";
                    if (mrRadio.isChecked()) {
                        pnrTitle = "先生";
                    } else if (missRadio.isChecked()) {
                        pnrTitle = "小姐";
                    }
                    String pnrCompany = "";
                    boolean sendAuthorizeCode = true;
                    // The pickers produce zero-padded text, so a pick of 1990, 5 and 7 gives
                    // "1990/05/07".
                    String birthday = year + "/" + month + "/" + day;

                    // Uses the '^'-joined tag=value format that parseResponse reads back. Boolean
                    // sendAuthorizeCode is written as "true".
                    String o = "%Act=Register" +
                            "^CountryCode=" + CountryCode +
                            "^PnrPhone=" + pnrPhone +
                            "^PnrPwd=" + pnrPwd +
                            "^PnrName=" + pnrName +
                            "^PnrTitle=" + pnrTitle +
                            "^Email=" + email +
                            "^Introducer=" + introducer +
                            "^PnrCompany=" + pnrCompany +
                            "^FCMRegistrationID=" + FCMRegistrationID +
                            "^IMEICode=" + NetworkService.deviceId +
                            "^SendAuthorizeCode=" + sendAuthorizeCode +
                            "^Birthday=" + birthday;
                    // RequestTask is an inner class, so it is created on this activity instance,
                    // and start() sends the request.
                    RequestTask gt = RegisterActivity.this.new RequestTask(activity, o);
                    gt.start();
                } else {
                    if (!isPhoneValid) {
                        alertMessage = "手機電話格式錯誤，請重新輸入。";
                    } else {
                        alertMessage = "E-Mail格式錯誤，請重新輸入。";
                    }
                    if (!alertMessage.equals("")) {
                        showMessage("輸入格式有誤!", alertMessage, null);
                    }
                }
            }
        });

        // 處理年、月、日
        setupBirthdayPickers();

        // A stored pending registration reopens the activation screen without finishing this one.
        // Only when there is none is the user offered to fill the email from the device account.
        SharedPreferences sp = getSharedPreferences("NewRegister", MODE_PRIVATE); // 註冊成功需開通帳號
        String PnrPhone = sp.getString("PnrPhone", "");
        String CountryCode = sp.getString("CountryCode", "");
        String reason = sp.getString("Reason", "");
        if (!PnrPhone.equals("") && !CountryCode.equals("") && !reason.equals("")) {
            Intent it = new Intent(); // 註冊成功需開通帳號
            it.setClass(activity, OpenCodeActivity.class); // 開通帳號
            openActivity(it, 0);
        } else {
            loadEmailFromContacts();
        }
    }

    /**
     * Email pre-fill needs the runtime permission model of Android 6.0 (API 23), so older versions
     * return with the email left empty. With READ_CONTACTS already granted, the field is filled at
     * once. Otherwise a disclosure dialog appears first. Its Allow button starts the system
     * request, whose result arrives in onRequestPermissionsResult, and its Deny button explains
     * that the email must be typed in.
     */
    private void loadEmailFromContacts() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion < Build.VERSION_CODES.M) { // Android6.0(版本號:23) 以前
            return;
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String email = NetworkService.getGoogleAccountName(activity);
            emailInput.setText(email);
        } else {
            // Collects only the permissions not yet granted. The dialog is built only when this
            // list is non-empty.
            final List<String> permissionsList = new ArrayList();
            for (String permission : contactPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission);
                }
            }

            if (permissionsList.size() > 0) {
                AlertDialog.Builder NoPermissionDialog = new AlertDialog.Builder(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View noLocationPermissionPanel = inflater.inflate(R.layout.alert_with_deny_and_allow_button_container, null);
                TextView noLocationPermissionTitle = noLocationPermissionPanel.findViewById(R.id.title);
                TextView noLocationPermissionPreviewMessage = noLocationPermissionPanel.findViewById(R.id.message);
                Button denyBtn = noLocationPermissionPanel.findViewById(R.id.deny);
                Button allowBtn = noLocationPermissionPanel.findViewById(R.id.allow);

                NoPermissionDialog.setView(noLocationPermissionPanel);

                String title = "醒目揭露事項須知";
                noLocationPermissionTitle.setText(title);
                String preContent = "※為提供[忘記密碼]服務，註冊時會使用[聯絡資訊]權限，取得您的Email，當您使用[忘記密碼]時,會發送密碼郵件到您的Email。";
                noLocationPermissionPreviewMessage.setText(preContent);

                denyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both buttons dismiss and clear contactPermissionDialog first, so the
                        // next call to loadEmailFromContacts starts with no stale reference.
                        AlertDialog dialog = contactPermissionDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            contactPermissionDialog = null;
                        }
                        AlertDialog.Builder dialog2 = new AlertDialog.Builder(activity);
                        dialog2.setTitle("通知");
                        dialog2.setMessage("您拒絕[聯絡資訊]權限，請在註冊時請填寫您的Email。");
                        dialog2.setPositiveButton("確定", null);
                        dialog2.show();
                    }
                });
                allowBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog dialog = contactPermissionDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            contactPermissionDialog = null;
                        }
                        ActivityCompat.requestPermissions(activity, contactPermissions, permissionRequestCode);
                    }
                });
                // Any earlier disclosure dialog is dismissed, so at most one is open and
                // referenced at a time.
                if (contactPermissionDialog != null) {
                    contactPermissionDialog.dismiss();
                    contactPermissionDialog = null;
                }
                contactPermissionDialog = NoPermissionDialog.show();
                // With outside taps disabled and every key consumed below, the Deny and Allow
                // buttons are the only ways to close the dialog.
                contactPermissionDialog.setCanceledOnTouchOutside(false);
                // 攔截所有按鍵，避免關閉說明視窗
                contactPermissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        return true;
                    }
                });
            }

        }

    }

    /**
     * Acts only when the first result is a grant and the request code is permissionRequestCode. It
     * re-checks READ_CONTACTS before reading the account name into the email field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionRequestCode) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    String email = NetworkService.getGoogleAccountName(activity);
                    emailInput.setText(email);
                }
            }
        }
    }

    /**
     * All three buttons start with empty text, which isBirthdayValid and the submit handler treat
     * as not yet chosen. The day list depends on the year and month already chosen, so users must
     * pick in that order.
     */
    private void setupBirthdayPickers() {
        Calendar now = Calendar.getInstance();
        final int currentYear = now.get(Calendar.YEAR);
        yearButton.setText("");
        monthButton.setText("");
        dayButton.setText("");
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List values = new ArrayList();
                // For current year N, the list covers N-1 down to N-100, 100 entries with the
                // newest first because each is inserted at index 0. The current year is never
                // offered.
                for (int year = currentYear - 100; year < currentYear; year++) {
                    String syear = String.valueOf(year);
                    while (syear.length() < 4) {
                        syear = "0" + syear;
                    }
                    values.add(0, syear.substring(0, 4));
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, values);
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("請選擇年");
                dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        String result = (String) values.get(index);
                        yearButton.setText(result);
                    }
                });
                dialog.show();
            }
        });
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List values = new ArrayList();
                // Months are zero-padded "01" to "12" so that the text parses back to 1 to 12 with
                // Integer.parseInt.
                for (int month = 1; month <= 12; month++) {
                    String smonth = String.valueOf(month);
                    while (smonth.length() < 2) {
                        smonth = "0" + smonth;
                    }
                    values.add(smonth.substring(0, 2));
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, values);
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("請選擇月");
                dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        String result = (String) values.get(index);
                        monthButton.setText(result);
                    }
                });
                dialog.show();
            }
        });
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the year or month text is still empty, parseInt throws. The catch then asks
                // the user to pick the year and month first.
                try {
                    final List values = new ArrayList();
                    int year = Integer.parseInt(yearButton.getText().toString());
                    int month = Integer.parseInt(monthButton.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    // The last day is found by moving to the first of the month, adding one month
                    // and stepping back one day. For example, February of a leap year goes March 1
                    // to February 29, giving 29 entries.
                    calendar.set(year, month - 1, 1);
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                    int max = calendar.get(Calendar.DATE);
                    for (int day = 1; day <= max; day++) {
                        String sday = String.valueOf(day);
                        while (sday.length() < 2) {
                            sday = "0" + sday;
                        }
                        values.add(sday.substring(0, 2));
                    }
                    ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, values);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle("請選擇日");
                    dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            String result = (String) values.get(index);
                            // The chosen day is not cleared when the year or month changes later.
                            // isBirthdayValid catches a day that no longer fits the month.
                            dayButton.setText(result);
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    Toast.makeText(activity, "請先選擇年月", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns true as soon as any field is empty, since each empty field is read as 0. Otherwise
     * it compares the day with the month's actual maximum. For example, month 04 with day 31 gives
     * a maximum of 30 and returns false.
     */
    private boolean isBirthdayValid() {
        int year = 0;
        int month = 0;
        int day = 0;
        String syear = yearButton.getText().toString();
        if (!syear.equals("")) {
            year = Integer.parseInt(syear);
        }
        String smonth = monthButton.getText().toString();
        if (!smonth.equals("")) {
            month = Integer.parseInt(smonth);
        }
        String sday = dayButton.getText().toString();
        if (!sday.equals("")) {
            day = Integer.parseInt(sday);
        }

        if (year == 0 || month == 0 || day == 0) { // 任一欄位沒檢查值都為true
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1); // 預設第1日
        int dayOfMonth = calendar.getActualMaximum(Calendar.DATE);
        return day <= dayOfMonth;
    }

    /**
     * Rows that are empty or have no comma are skipped. names and codes are filled in step, so the
     * index of a tapped name picks its matching code. The choice is written to the given button,
     * with the name as text and the code as tag, which is where the submit handler reads it.
     */
    public void showCountryCodePicker(Context ctx, Button o) {
        if (countryDialog != null && countryDialog.isShowing()) {
            countryDialog.dismiss();
            countryDialog = null;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle(R.string.selectCountryCode);
        final List names = new ArrayList();
        final List<String> codes = new ArrayList();
        String data[] = NetworkService.otherAreas;
        for (String row : data) {
            if (!row.equals("") && row.indexOf(",") != -1) {
                String result[] = row.split(",");
                String name = result[0];
                String code = result[1];
                names.add(name);
                codes.add(code);
            }
        }
        ArrayAdapter adapter = new ArrayAdapter(ctx, android.R.layout.simple_dropdown_item_1line, names);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                String name = (String) names.get(index);
                String code = (String) codes.get(index);
                o.setText(name);
                o.setTag(code);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        countryDialog = dialog.show();
    }
}
