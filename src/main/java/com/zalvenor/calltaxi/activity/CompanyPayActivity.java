/*
 * Runs the employee company-payment screen: registering, unregistering, changing or recovering the
 * payment password, and paying by scanning a QR code. Each dialog checks its inputs and builds a
 * "%Act=...^Key=value$" message that an inner RequestTask sends. parseResponse then reads the
 * reply, stores the result in the "CompanyPay" preferences and in static NetworkService fields,
 * and switches the visible views. Those NetworkService fields are the shared state: onCreate, the
 * scan button and parseResponse all use them to decide whether the employee counts as registered.
 * A scan goes through camera permission, onActivityResult and handleScanResult, then reaches the
 * payment password dialog after a delay.
 */
package com.zalvenor.calltaxi.activity;

import app.util.AesCipher;
import app.util.TagClickListener;
import ui.ToastMessage;
import network.request.HashUtils;
import app.address.DatabaseUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class CompanyPayActivity extends BaseActivity {
    /**
     * Colour lists loaded in onCreate. On API 23 and up they are resolved against the activity
     * theme; older versions use the theme-less lookup.
     */
    ColorStateList actionTextColors;
    ColorStateList subtitleTextColors;
    ColorStateList hintTextColors;
    Button scanQrButton = null;
    Button registerButton = null;
    Button historyButton = null;
    LinearLayout infoLayout = null;
    TextView companyNameText = null;
    TextView taxIdText = null;
    TextView statusText = null;
    TextView payReasonText = null;
    TextView forgetPasswordText = null;
    TextView employeeIdText = null;
    TextView employeeNameText = null;
    TextView departmentText = null;
    ImageView changePasswordImage = null;
    ImageView unregisterImage = null;
    /**
     * Array handed to ActivityCompat.requestPermissions. Its result returns through
     * onRequestPermissionsResult with cameraRequestCode.
     */
    String[] cameraPermissions = {"android.permission.CAMERA"};
    /**
     * Holds the amount being typed as text. The keypad, backspace and clear listeners below only
     * edit this text and never hold "" there, because "0" stands for nothing entered.
     */
    TextView amountText = null;
    TextView amountHintText = null;
    Button digitButton0 = null;
    Button digitButton1 = null;
    Button digitButton2 = null;
    Button digitButton3 = null;
    Button digitButton4 = null;
    Button digitButton5 = null;
    Button digitButton6 = null;
    Button digitButton7 = null;
    Button digitButton8 = null;
    Button digitButton9 = null;
    Button cancelButton = null;
    Button backspaceButton = null;
    Button clearButton = null;
    Button confirmButton = null;
    AlertDialog amountDialog = null;
    EditText payPasswordInput = null;
    AutoCompleteTextView payReasonInput = null;
    View payReasonDropDown = null;
    Button payCancelButton = null;
    Button payDoneButton = null;
    /**
     * The open payment password dialog, or null. It is reset to null on every dismiss, so the
     * isShowing checks only ever see a live dialog.
     */
    AlertDialog payPasswordDialog = null;
    // Appends the pressed key to the amount, at most 99999 with two decimals
    View.OnClickListener keypadListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only Button views carry a key label. The button's text is the key, so a digit button
            // appends its digit and a "." button appends a decimal point.
            if (view instanceof Button) {
                String key = ((Button) view).getText().toString();
                String current = CompanyPayActivity.this.amountText.getText().toString();
                int dotIndex = current.indexOf(".");
                if (key.length() > 0) {
                    // A second decimal point is dropped. With "12.5", a "." key fails this test
                    // because dotIndex is 2.
                    if (!key.equals(".") || dotIndex == -1) {
                        // Checks the value the text would become. "9999" plus "9" gives 99999 and
                        // is accepted; "99999" plus "0" gives 999990 and is refused.
                        if (Double.parseDouble(current + key) > 99999D) {
                            return;
                        }

                        // Caps the fraction at two digits. "12.34" splits into ["12","34"], so any
                        // further key is refused. "5." splits into just ["5"] because split drops
                        // the trailing empty string, so the first decimal digit is still allowed.
                        String[] parts = current.split("\\.");
                        if (parts.length >= 2 && parts[1].length() == 2) {
                            return;
                        }

                        // Replaces a lone leading zero, so "0" plus "7" shows "7" rather than
                        // "07". A "." keeps the zero and gives "0.".
                        if (current.equals("0") && !key.equals(".")) {
                            CompanyPayActivity.this.amountText.setText(key);
                        } else {
                            CompanyPayActivity.this.amountText.setText(current + key);
                        }
                    }

                }
            }
        }
    };
    /**
     * Removes the last character and never leaves the text empty: "12.5" → "12." → "12" → "1" →
     * "0". Pressing it on "0" does nothing.
     */
    View.OnClickListener backspaceListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String current = CompanyPayActivity.this.amountText.getText().toString();
            if (!current.equals("0")) {
                if (current.length() == 1) {
                    CompanyPayActivity.this.amountText.setText("0");
                } else {
                    CompanyPayActivity.this.amountText.setText(current.substring(0, current.length() - 1));
                }
            }
        }
    };
    View.OnClickListener clearListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            CompanyPayActivity.this.amountText.setText("0");
        }
    };
    /**
     * Each dialog field keeps the dialog currently shown. Opening the same dialog again dismisses
     * the old one first, so at most one of each kind is open.
     */
    AlertDialog registerDialog = null;
    AlertDialog changePasswordDialog = null;

    /**
     * Defers the payment dialog by 500 ms through the activity handler. Callers pass fleet,
     * callNo, amount, jobId, but the task's constructor receives them in the order amount, callNo,
     * fleet, jobId.
     */
    private void schedulePayDialog(String fleet, String callNo, String amount, String jobId) {
        this.handler.postDelayed(new PayDialogTask(this, amount, callNo, fleet, jobId), 500L);
    }

    /**
     * Builds the payment password dialog for one scanned job. Done checks the password and sends
     * the CompanyPay/Confirm request. Cancel only closes the dialog. An optional reason field
     * offers the saved pay reasons as a dropdown.
     */
    final void showPayPasswordDialog(final String fleet, final String callNo, final String amount, final String jobId) {
        Dialog dialog = this.payPasswordDialog;
        // Closes a dialog left open by an earlier scan, so a second scan replaces it instead of
        // stacking a second dialog on top.
        if (dialog != null && dialog.isShowing()) {
            this.payPasswordDialog.dismiss();
            this.payPasswordDialog = null;
        }

        View view = LayoutInflater.from(this.context).inflate(R.layout.company_pay_password_dialog, null);

        // Any exception while building or showing the dialog is swallowed. In that case no dialog
        // appears and payPasswordDialog keeps whatever was set before.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setView(view);
            this.payPasswordInput = (EditText) view.findViewById(R.id.payPasswordInput);
            this.payReasonInput = (AutoCompleteTextView) view.findViewById(R.id.payReasonInput);
            this.payReasonDropDown = view.findViewById(R.id.payReasonDropDown);
            this.payCancelButton = (Button) view.findViewById(R.id.payPasswordCancelButton);
            Button doneButton = (Button) view.findViewById(R.id.payPasswordDoneButton);
            this.payDoneButton = doneButton;
            doneButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clicked) {
                    String password = CompanyPayActivity.this.payPasswordInput.getText().toString();
                    String error = "";
                    // The password must be exactly six characters. "1234" produces the prompt
                    // asking for a six-digit payment password, and no request is sent.
                    if (password.length() != 6) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("");
                        builder.append("請輸入");
                        error = builder.toString();
                        builder = new StringBuilder();
                        builder.append(error);
                        builder.append("付款密碼六位數");
                        error = builder.toString();
                    }

                    if (!error.equals("")) {
                        CompanyPayActivity.this.showMessage(error);
                    } else {
                        // Closes the dialog before the request starts, so the progress UI of
                        // RequestTask is not shown behind it.
                        Dialog current = CompanyPayActivity.this.payPasswordDialog;
                        if (current != null && current.isShowing()) {
                            CompanyPayActivity.this.payPasswordDialog.dismiss();
                            CompanyPayActivity.this.payPasswordDialog = null;
                        }

                        // The payment message has the form
                        // "%Act=CompanyPay^SubAct=Confirm^Amount=150^Fleet=...^CallNo=...^JobID=...^EmployeePayPassword=...^PayReason=...$".
                        // Scans read from a URL send empty Amount and JobID. parseResponse later
                        // reads EmployeePayPassword back from this request text.
                        StringBuilder message = new StringBuilder();
                        message.append("%Act=CompanyPay");
                        message.append("^SubAct=Confirm");
                        message.append("^Amount=");
                        message.append(amount);
                        message.append("^Fleet=");
                        message.append(fleet);
                        message.append("^CallNo=");
                        message.append(callNo);
                        message.append("^JobID=");
                        message.append(jobId);
                        message.append("^EmployeePayPassword=");
                        message.append(password);
                        message.append("^PayReason=");
                        message.append(CompanyPayActivity.this.payReasonInput.getText().toString());
                        message.append("$");
                        // The qualified this.new creates an inner RequestTask bound to this
                        // activity. Its arguments are the context, the message, and the title and
                        // text of the wait prompt.
                        CompanyPayActivity.this.new RequestTask(CompanyPayActivity.this.context, message.toString(), "請稍後", "付款中。").start();
                    }

                }
            });
            this.payCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clicked) {
                    Dialog current = CompanyPayActivity.this.payPasswordDialog;
                    if (current != null && current.isShowing()) {
                        CompanyPayActivity.this.payPasswordDialog.dismiss();
                        CompanyPayActivity.this.payPasswordDialog = null;
                    }

                }
            });
            // Pay reasons come from the local PayReason table. With no rows, the dropdown toggle
            // is hidden and the reason field takes only typed text.
            List<String> reasons = this.loadPayReasons();
            if (reasons.size() > 0) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_dropdown_item_1line, reasons);
                // A threshold of 1 makes suggestions appear after the first typed character.
                this.payReasonInput.setThreshold(1);
                this.payReasonInput.setAdapter(adapter);
                this.payReasonDropDown.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clicked) {
                        CompanyPayActivity.this.payReasonInput.requestFocus();
                        CompanyPayActivity.this.CloseSoftKeyboard(CompanyPayActivity.this.payReasonInput);
                        // If text is already in the field, filtering with null resets the adapter
                        // filter, so the dropdown lists every reason rather than only the matches.
                        if (!CompanyPayActivity.this.payReasonInput.getText().toString().equals("")) {
                            adapter.getFilter().filter(null);
                        }

                        CompanyPayActivity.this.payReasonInput.showDropDown();
                        ToastMessage toast = new ToastMessage(CompanyPayActivity.this.context, "上下滑動可選擇事由");
                        toast.duration = Toast.LENGTH_SHORT;
                        // The toast is posted through the handler instead of being shown inline,
                        // so it appears after the dropdown opens.
                        CompanyPayActivity.this.handler.post(toast);
                    }
                });
            } else {
                this.payReasonDropDown.setVisibility(View.GONE);
            }

            // builder.show() both creates and shows the dialog. The result is stored so that Done,
            // Cancel and the next scan can dismiss it. Touching outside does not close it.
            AlertDialog shown = builder.show();
            this.payPasswordDialog = shown;
            shown.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }

    }

    // Accepts either "jobId;amount;...;callNo;fleet" or a URL carrying an encrypted GTKDriverInfo parameter
    private void handleScanResult(String scanResult) {
        // More than four ";" fields means the plain job format, and the URL check is never
        // reached. For "J1;150;a;b;c;F7;C9", jobId is "J1", amount 150, fleet "F7" and callNo
        // "C9". With exactly five fields, fleet and callNo are both "".
        try {
            String[] fields = scanResult.split(";");
            int length = fields.length;
            String empty = "";
            if (length > 4) {
                String jobId = fields[0];
                String amountField = fields[1];
                String extra = fields[3];
                // The amount must parse as an int and be above zero. "150.5" or "abc" throws, and
                // the catch below shows the unrecognized-code toast; "0" or "-5" reaches the else
                // toast.
                if (jobId.length() > 0 && Integer.parseInt(amountField) > 0) {
                    String amount = fields[1];
                    schedulePayDialog(fields.length > 5 ? fields[5] : "", fields.length > 6 ? fields[6] : empty, amount, jobId);
                } else {
                    Toast.makeText(this.context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                }
            } else if (!scanResult.startsWith("http://") && !scanResult.startsWith("https://")) {
                Toast.makeText(this.context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
            } else {
                // For a URL, only the GTKDriverInfo query value is used. It is decrypted and split
                // on ",", and the first two parts become fleet and callNo, with empty amount and
                // job ID. A value with fewer than two parts does nothing and shows no toast.
                Uri uri = Uri.parse(scanResult);
                if (uri.getQueryParameterNames().contains("GTKDriverInfo")) {
                    String driverInfo = AesCipher.decrypt(uri.getQueryParameter("GTKDriverInfo"), null);
                    NetworkService.log("Decrypt GTKDriverInfo", driverInfo);
                    String[] infoParts = driverInfo.split(",");
                    if (infoParts.length >= 2) {
                        schedulePayDialog(infoParts[0], infoParts[1], "", "");
                    }
                } else {
                    Toast.makeText(this.context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this.context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Called only on API 23 and up. If the permission is already granted, the scan starts at once;
     * otherwise the system prompt appears and onRequestPermissionsResult takes over.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            this.startQrScan();
        } else {
            ActivityCompat.requestPermissions(this, this.cameraPermissions, cameraRequestCode);
        }

    }

    /**
     * Shows the registration form. Done closes the form before checking it, so on a validation
     * error the user gets the message and has to open the form again.
     */
    public void showRegisterDialog() {
        Dialog dialog = this.registerDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.registerDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View view = LayoutInflater.from(this.context).inflate(R.layout.company_pay_register_dialog, null);
        final EditText employeeIdInput = (EditText) view.findViewById(R.id.companyPayEmployeeIDInput);
        final EditText employeeNameInput = (EditText) view.findViewById(R.id.companyPayEmployeeNameInput);
        final EditText passwordInput = (EditText) view.findViewById(R.id.companyPayPasswordInput);
        final EditText confirmPasswordInput = (EditText) view.findViewById(R.id.companyPayConfirmPasswordInput);
        final EditText taxIdInput = (EditText) view.findViewById(R.id.companyPayTaxIdInput);
        final EditText departmentInput = (EditText) view.findViewById(R.id.companyPayDepartmentInput);
        View doneButton = (Button) view.findViewById(R.id.companyPayRegisterConfirmButton);
        View cancelButton = (Button) view.findViewById(R.id.companyPayCancelButton);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                Dialog current = CompanyPayActivity.this.registerDialog;
                if (current != null) {
                    current.dismiss();
                    CompanyPayActivity.this.registerDialog = null;
                }

                String employeeId = employeeIdInput.getText().toString();
                String employeeName = employeeNameInput.getText().toString();
                String password = passwordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                String taxId = taxIdInput.getText().toString();
                String department = departmentInput.getText().toString();
                String error = "";
                // Errors build into one sentence. The first missing item gets the "please enter"
                // prefix, and later items are joined with commas. Empty employee ID and name give
                // the prefix, then "employee number", a comma and "employee name". The department
                // is never checked.
                if (employeeId.length() == 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("");
                    builder.append("請輸入");
                    error = builder.toString();
                    builder = new StringBuilder();
                    builder.append(error);
                    builder.append("員工編號");
                    error = builder.toString();
                }

                if (employeeName.length() == 0) {
                    if (!error.equals("")) {
                        error = error + ",";
                    } else {
                        error = error + "請輸入";
                    }

                    error = error + "員工姓名";
                }

                if (password.length() == 0) {
                    if (!error.equals("")) {
                        error = error + ",";
                    } else {
                        error = error + "請輸入";
                    }

                    error = error + "付款密碼";
                }

                if (taxId.length() == 0) {
                    if (!error.equals("")) {
                        error = error + ",";
                    } else {
                        error = error + "請輸入";
                    }

                    error = error + "公司統編";
                }

                // An empty password fails both this check and the empty-password check above, so
                // both items appear in the message.
                if (password.length() != 6) {
                    if (!error.equals("")) {
                        error = error + ",";
                    } else {
                        error = error + "請輸入";
                    }

                    error = error + "付款密碼六位數";
                }

                // The confirmation is compared only when a password was typed, so an empty
                // password never adds the mismatch item as well.
                if (!password.equals(confirmPassword) && password.length() > 0) {
                    if (!error.equals("")) {
                        error = error + ",";
                    }

                    error = error + "付款密碼確認錯誤";
                }

                if (error.equals("")) {
                    // The message has the form
                    // "%Act=Employee^SubAct=Register^EmployeeName=...^EmployeeID=...^EmployeePayPassword=...^CompanyTaxIDNumber=...^DepartmentName=...$".
                    // On success, parseResponse copies these request keys into preferences.
                    StringBuilder message = new StringBuilder();
                    message.append("%Act=Employee");
                    message.append("^SubAct=Register");
                    message.append("^EmployeeName=");
                    message.append(employeeName);
                    message.append("^EmployeeID=");
                    message.append(employeeId);
                    message.append("^EmployeePayPassword=");
                    message.append(password);
                    message.append("^CompanyTaxIDNumber=");
                    message.append(taxId);
                    message.append("^DepartmentName=");
                    message.append(department);
                    message.append("$");
                    CompanyPayActivity.this.new RequestTask(CompanyPayActivity.this.context, message.toString(), "請稍後", "企業客戶註冊中。").start();
                } else {
                    CompanyPayActivity.this.showMessage(error);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                Dialog current = CompanyPayActivity.this.registerDialog;
                if (current != null) {
                    current.dismiss();
                    CompanyPayActivity.this.registerDialog = null;
                }

            }
        });
        builder.setView(view);
        this.registerDialog = builder.show();
    }

    // Parses the decrypted "key=value^key=value" records of the server reply for this screen's requests
    @Override
    public Bundle parseResponse(String response, String actKey, String request, boolean flag) {
        // parseBundle turns the request text that was sent into a Bundle. The success branches
        // read submitted values from it, such as EmployeePayPassword and NewEmployeePayPassword.
        NetworkService.log("ActKey", actKey);
        BaseBundle requestBundle = parseBundle(request);
        Bundle result = new Bundle();

        try {
            List jobList = new ArrayList<>();
            String[] records = response.split(recordSeparator);
            int length = records.length;
            String act = "";
            String subAct = "";
            String resultCode = "";
            String reason = "";
            String employeeId = "";
            String employeeName = "";
            String employeeStatus = "";
            String taxId = "";
            String companyName = "";
            String departmentName = "";
            String rows = "";
            // The loop stops at the start of the record after the one whose Act equals actKey.
            // That record is parsed in full and later records are ignored. With an empty actKey,
            // every record is read and the last Act seen wins.
            for (int i = 0; i < length; i++) {
                String record = records[i];
                if (act.equals(actKey)) {
                    break;
                }

                // Each record has startMarker removed and is then decrypted. It is split on "^"
                // into pairs, and each pair is cut at its first "=", so "Reason=a=b" keeps "a=b"
                // as the value. Pairs without "=" are skipped.
                String decrypted = AesCipher.decrypt(record.replaceAll(startMarker, ""), null);
                NetworkService.log("Read", decrypted);
                for (String pair : decrypted.split("\\^")) {
                    int indexOf = pair.indexOf("=");
                    if (indexOf != -1) {
                        String key = pair.substring(0, indexOf);
                        String value = pair.substring(indexOf + 1);
                        // Only a few keys are kept: Act, Result, Reason, SubAct, Rows, PnrCompany,
                        // JobList and the five employee fields. A listed key is skipped
                        // explicitly, and any other key matches no branch. Values carry over
                        // between records, so a later record overwrites an earlier one.
                        if (key.equals("Act")) {
                            act = value;
                        } else if (key.equals("Result")) {
                            resultCode = value;
                        } else if (key.equals("Reason")) {
                            reason = value;
                        } else if (!key.equals("Fleet") && !key.equals("CallNo") && !key.equals("VehicleID")
                                && !key.equals("JobID") && !key.equals("IsReserve")) {
                            if (key.equals("Rows")) {
                                rows = value;
                            } else if (!key.equals("AppointDT") && !key.equals("RspExpectMins")
                                    && !key.equals("PnrName") && !key.equals("PnrTitle")) {
                                if (key.equals("PnrCompany")) {
                                    companyName = value;
                                } else if (!key.equals("Email")) {
                                    if (key.equals("JobList")) {
                                        // Rows must come before JobList. If Rows is still "",
                                        // parseInt throws and the catch returns isBreak false.
                                        if (Integer.parseInt(rows) >= 1) {
                                            // Jobs are separated by "*", fields by "|", and name
                                            // from value by "`". "A`1|B`2*A`3" gives two bundles,
                                            // {A=1,B=2} and {A=3}. A field without "`" is dropped.
                                            for (String job : value.split("\\*")) {
                                                Bundle jobBundle = new Bundle();
                                                for (String field : job.split("\\|")) {
                                                    String[] fieldParts = field.split("\\`");
                                                    if (fieldParts.length >= 2) {
                                                        jobBundle.putString(fieldParts[0], fieldParts[1]);
                                                    }
                                                }
                                                jobList.add(jobBundle);
                                            }
                                        }
                                    } else if (!key.equals("BlackList")
                                            && !key.equals("RecordList")
                                            && !key.equals("Shuttle")
                                            && !key.equals("ShuttleService")
                                            && !key.equals("ShuttleSpecialNotice")
                                            && !key.equals("MTPInfoList")
                                            && !key.equals("CarColor")
                                            && !key.equals("CarModel")
                                            && !key.equals("CarBrand")
                                            && !key.equals("Driver1PicURL")
                                            && !key.equals("CarPicURL")
                                            && !key.equals("License1PicURL")
                                            && !key.equals("Amount")) {
                                        if (key.equals("SubAct")) {
                                            subAct = value;
                                        } else if (!key.equals("TPMerchantID") && !key.equals("AndroidMerchantPKey")
                                                && !key.equals("AppOSMerchantID") && !key.equals("PayConfirmNo")) {
                                            if (key.equals("EmployeeID")) {
                                                employeeId = value;
                                            } else if (key.equals("EmployeeName")) {
                                                employeeName = value;
                                            } else if (key.equals("EmployeeStatus")) {
                                                employeeStatus = value;
                                            } else if (key.equals("CompanyTaxIDNumber")) {
                                                taxId = value;
                                            } else if (key.equals("DepartmentName")) {
                                                departmentName = value;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // isBreak ends up true only when the reply's Act equals a non-empty or matching actKey
            // and is Employee or CompanyPay. For any other Act it is forced to false below.
            boolean anyAct = actKey.equals("");
            boolean isBreak = act.equals(actKey);
            if (isBreak || anyAct) {
                if (act.equals("Employee")) {
                    if (subAct.equals("Register")) {
                        if (resultCode.equals("0")) {
                            // A successful registration replaces the whole "CompanyPay" preference
                            // file with the keys sent in the request. The plain password is then
                            // overwritten with the value HashUtils.hashByAlgorithm returns for it.
                            SharedPreferences.Editor editor = this.getSharedPreferences("CompanyPay", MODE_PRIVATE).edit();
                            editor.clear();
                            for (String key : requestBundle.keySet()) {
                                editor.putString(key, requestBundle.getString(key));
                            }
                            editor.putString("EmployeePayPassword", HashUtils.hashByAlgorithm(requestBundle.getString("EmployeePayPassword"), 2));

                            editor.commit();
                            this.showMessage(R.drawable.ic_stat_success, "", reason.equals("") ? "企業客戶註冊成功。" : reason, null);
                            // The employee fields are first blanked and then set from the reply. A
                            // key missing from the reply therefore leaves its field as "".
                            // pnrCompany is not in the blanking list but is always set here.
                            NetworkService.employeeId = "";
                            NetworkService.employeeName = "";
                            NetworkService.employeeStatus = "";
                            NetworkService.companyTaxIdNumber = "";
                            NetworkService.departmentName = "";
                            NetworkService.employeeId = employeeId;
                            NetworkService.employeeName = employeeName;
                            NetworkService.employeeStatus = employeeStatus;
                            NetworkService.companyTaxIdNumber = taxId;
                            NetworkService.pnrCompany = companyName;
                            NetworkService.departmentName = departmentName;
                            // The view changes are posted to the handler rather than done inline.
                            // They switch the screen to its registered state, hiding Register and
                            // showing History and the info block with the new values.
                            this.handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CompanyPayActivity.this.registerButton.setVisibility(View.GONE);
                                    CompanyPayActivity.this.historyButton.setVisibility(View.VISIBLE);
                                    CompanyPayActivity.this.infoLayout.setVisibility(View.VISIBLE);
                                    CompanyPayActivity.this.companyNameText.setText("公司名稱  " + NetworkService.pnrCompany);
                                    CompanyPayActivity.this.taxIdText.setText("統一編號  " + NetworkService.companyTaxIdNumber);
                                    CompanyPayActivity.this.statusText.setText("狀態  " + NetworkService.employeeStatus);
                                    CompanyPayActivity.this.employeeIdText.setText("員工編號  " + NetworkService.employeeId);
                                    CompanyPayActivity.this.employeeNameText.setText("員工姓名  " + NetworkService.employeeName);
                                    CompanyPayActivity.this.departmentText.setText("部門名稱  " + NetworkService.departmentName);
                                }
                            });
                        } else if (!reason.equals("")) {
                            this.showMessage(reason);
                        }
                    } else if (subAct.equals("Unregister")) {
                        // Unregistering blanks the four fields that the registered test in
                        // onCreate and the scan button checks. employeeStatus and pnrCompany keep
                        // their old values.
                        if (resultCode.equals("0")) {
                            this.showMessage(R.drawable.ic_stat_success, "", reason.equals("") ? "企業客戶刪除成功。" : reason, null);
                            NetworkService.employeeId = "";
                            NetworkService.employeeName = "";
                            NetworkService.companyTaxIdNumber = "";
                            NetworkService.departmentName = "";
                            this.handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    CompanyPayActivity.this.registerButton.setVisibility(View.VISIBLE);
                                    CompanyPayActivity.this.historyButton.setVisibility(View.GONE);
                                    CompanyPayActivity.this.infoLayout.setVisibility(View.GONE);
                                }
                            });
                        } else if (!reason.equals("")) {
                            this.showMessage(reason);
                        }
                    } else if (subAct.equals("UpdateEmpPayPwd")) {
                        // Saves the hash of the new password taken from the request. On failure
                        // the reason is shown even when it is empty, unlike the other branches.
                        if (resultCode.equals("0")) {
                            SharedPreferences.Editor editor = this.getSharedPreferences("CompanyPay", MODE_PRIVATE).edit();
                            editor.putString("EmployeePayPassword", HashUtils.hashByAlgorithm(requestBundle.getString("NewEmployeePayPassword"), 2));
                            editor.commit();
                            this.showMessage(R.drawable.ic_stat_success, "", reason.equals("") ? "付款密碼修改成功。" : reason, null);
                        } else {
                            this.showMessage(reason);
                        }
                    } else if (subAct.equals("RequestEmpPayPwd")) {
                        if (resultCode.equals("0")) {
                            this.showMessage(R.drawable.ic_stat_success, "", reason.equals("") ? "找回密碼成功。" : reason, null);
                        } else if (!reason.equals("")) {
                            this.showMessage(reason);
                        }
                    }
                } else if (act.equals("CompanyPay")) {
                    if (subAct.equals("Confirm")) {
                        if (resultCode.equals("0")) {
                            // A confirmed payment stores the hash of the password just used,
                            // replacing whatever was saved before.
                            SharedPreferences.Editor editor = this.getSharedPreferences("CompanyPay", MODE_PRIVATE).edit();
                            editor.putString("EmployeePayPassword", HashUtils.hashByAlgorithm(requestBundle.getString("EmployeePayPassword"), 2));
                            editor.commit();
                            this.showMessage(R.drawable.ic_stat_success, "", reason.equals("") ? "付款成功。" : reason, null);
                        } else if (!reason.equals("")) {
                            this.showMessage(reason);
                        }
                    }
                } else {
                    isBreak = false;
                }
            }

            result.putBoolean("isBreak", isBreak);
            return result;
        } catch (Exception e) {
            NetworkService.log("Ex", e.getMessage());
            if (result.containsKey("isBreak")) {
                result.remove("isBreak");
            }

            result.putBoolean("isBreak", false);
            return result;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // The scanner returns its text in the "QRScanResult" extra. A null intent throws
            // inside the try and is ignored. Results for other request codes, such as
            // payReasonRequestCode, are only passed to super.
            if (requestCode == qrScanRequestCode && resultCode == RESULT_OK) {
                String scanResult = intent.getStringExtra("QRScanResult");
                this.handleScanResult(scanResult);
            }
        } catch (Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.company_pay);
        // initActivity runs before any view lookup. The context and handler fields used throughout
        // this class come from BaseActivity.
        this.initActivity();
        Resources.Theme theme = this.getTheme();
        if (Build.VERSION.SDK_INT >= 23) {
            this.actionTextColors = this.getResources().getColorStateList(R.color.text_color_action, theme);
            this.subtitleTextColors = this.getResources().getColorStateList(R.color.text_color_action_subtitle, theme);
            this.hintTextColors = this.getResources().getColorStateList(R.color.text_color_hint, theme);
        } else {
            this.actionTextColors = this.getResources().getColorStateList(R.color.text_color_action);
            this.subtitleTextColors = this.getResources().getColorStateList(R.color.text_color_action_subtitle);
            this.hintTextColors = this.getResources().getColorStateList(R.color.text_color_hint);
        }

        this.scanQrButton = (Button) this.findViewById(R.id.companyPayScanQrButton);
        this.registerButton = (Button) this.findViewById(R.id.companyPayRegisterButton);
        this.historyButton = (Button) this.findViewById(R.id.companyPayHistoryButton);
        this.infoLayout = (LinearLayout) this.findViewById(R.id.companyPayInfoLayout);
        this.companyNameText = (TextView) this.findViewById(R.id.companyPayCompanyNameLabel);
        this.taxIdText = (TextView) this.findViewById(R.id.companyPayTaxIDNumberLabel);
        this.statusText = (TextView) this.findViewById(R.id.companyPayStatusLabel);
        this.payReasonText = (TextView) this.findViewById(R.id.companyPayReasonLabel);
        this.forgetPasswordText = (TextView) this.findViewById(R.id.companyPayForgetPasswordLabel);
        this.employeeIdText = (TextView) this.findViewById(R.id.companyPayEmployeeIDLabel);
        this.employeeNameText = (TextView) this.findViewById(R.id.companyPayEmployeeNameLabel);
        this.departmentText = (TextView) this.findViewById(R.id.companyPayDepartmentLabel);
        this.changePasswordImage = (ImageView) this.findViewById(R.id.companyPayChangePasswordImage);
        this.unregisterImage = (ImageView) this.findViewById(R.id.companyPayUnregisterImage);
        this.scanQrButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An employee counts as unregistered only when all four of ID, name, tax ID and
                // department are empty. Scanning also needs employeeStatus to equal exactly "已可用";
                // any other status is shown in the refusal message.
                if (NetworkService.employeeId.equals("") && NetworkService.employeeName.equals("") && NetworkService.companyTaxIdNumber.equals("") && NetworkService.departmentName.equals("")) {
                    CompanyPayActivity.this.showMessage("請先進行註冊。");
                } else if (NetworkService.employeeStatus.equals("已可用")) {
                    // Below API 23, the camera permission is granted at install, so the scan
                    // starts without a runtime request.
                    if (Build.VERSION.SDK_INT >= 23) {
                        CompanyPayActivity.this.requestCameraPermission();
                    } else {
                        CompanyPayActivity.this.startQrScan();
                    }
                } else {
                    CompanyPayActivity activity = CompanyPayActivity.this;
                    StringBuilder builder = new StringBuilder();
                    builder.append("無法使用，狀態為");
                    builder.append(NetworkService.employeeStatus);
                    activity.showMessage(builder.toString());
                }

            }
        });
        this.historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // History opens HistoryPayActivity with Act=CompanyPay and SubAct=GetPayRecords as
                // extras, then finishes this activity.
                Bundle extras = new Bundle();
                extras.putString("Act", "CompanyPay");
                extras.putString("SubAct", "GetPayRecords");
                Intent intent = new Intent();
                intent.setClass(CompanyPayActivity.this.context, HistoryPayActivity.class);
                intent.putExtras(extras);
                CompanyPayActivity.this.openActivity(intent, CompanyPayActivity.this.historyRequestCode);
                CompanyPayActivity.this.finish();
            }
        });
        this.registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CompanyPayActivity.this.showRegisterDialog();
            }
        });
        this.changePasswordImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CompanyPayActivity.this.showChangePasswordDialog();
            }
        });
        this.unregisterImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CompanyPayActivity.this.showConfirmDialog(R.drawable.dialog_icon_confirm, "確定刪除企業客戶帳號?", "", "確定", "取消", new TagClickListener() {

                    @Override
                    public void onClick(View clicked) {
                        super.onClick(clicked);
                        // The unregister request carries no fields beyond Act and SubAct. Its
                        // reply is handled by the Unregister branch of parseResponse.
                        CompanyPayActivity.this.new RequestTask(CompanyPayActivity.this.context, "%Act=Employee^SubAct=Unregister$", "請稍後", "企業客戶刪除中。").start();
                    }
                }, null);
            }
        });
        this.payReasonText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(CompanyPayActivity.this.context, CompanyPayReasonActivity.class);
                // Opens the pay reason screen. The PayReason table that loadPayReasons reads is
                // not reloaded here; it is read again the next time the payment dialog is built.
                CompanyPayActivity.this.openActivity(intent, CompanyPayActivity.this.payReasonRequestCode);
            }
        });
        this.forgetPasswordText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CompanyPayActivity.this.showConfirmDialog(R.drawable.dialog_icon_confirm, "找回密碼?", "", "是", "否", new TagClickListener() {

                    @Override
                    public void onClick(View clicked) {
                        super.onClick(clicked);
                        CompanyPayActivity.this.new RequestTask(CompanyPayActivity.this.context, "%Act=Employee^SubAct=RequestEmpPayPwd$", "請稍後", "找回密碼中。").start();
                    }
                }, null);
            }
        });
        // The start-up view state follows the same registered test as the scan button. Registered
        // users see the info block filled from NetworkService.
        if (NetworkService.employeeId.equals("") && NetworkService.employeeName.equals("") && NetworkService.companyTaxIdNumber.equals("") && NetworkService.departmentName.equals("")) {
            this.registerButton.setVisibility(View.VISIBLE);
            this.historyButton.setVisibility(View.GONE);
            this.infoLayout.setVisibility(View.GONE);
        } else {
            this.registerButton.setVisibility(View.GONE);
            this.historyButton.setVisibility(View.VISIBLE);
            this.infoLayout.setVisibility(View.VISIBLE);
            this.companyNameText.setText("公司名稱  " + NetworkService.pnrCompany);
            this.taxIdText.setText("統一編號  " + NetworkService.companyTaxIdNumber);
            this.statusText.setText("狀態  " + NetworkService.employeeStatus);
            this.employeeIdText.setText("員工編號  " + NetworkService.employeeId);
            this.employeeNameText.setText("員工姓名  " + NetworkService.employeeName);
            this.departmentText.setText("部門名稱  " + NetworkService.departmentName);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. A
        // grant starts the scan only for cameraRequestCode and after a fresh check. A denial calls
        // onPermissionDenied whatever the request code.
        if (grantResults.length > 0) {
            int grantResult = grantResults[0];
            if (grantResult == 0) {
                if (requestCode == cameraRequestCode && ContextCompat.checkSelfPermission(this.context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    this.startQrScan();
                }
            } else if (grantResult == -1) {
                this.onPermissionDenied();
            }
        }

    }

    /**
     * Returns the Reason column of every PayReason row in cursor order. On an exception, the rows
     * collected so far are returned.
     */
    public List loadPayReasons() {
        List reasons = new ArrayList<>();

        try {
            Cursor cursor = DatabaseUtil.query(this.context, "SELECT * FROM PayReason");
            int count = cursor.getCount();
            cursor.moveToFirst();

            // The loop ends when the position reaches count. On an empty cursor, moveToFirst
            // already leaves the position at 0, which equals count, so nothing is read.
            while (cursor.getPosition() != count) {
                for (int column = 0; column < cursor.getColumnCount(); ++column) {
                    String columnName = cursor.getColumnName(column);
                    String value = BaseActivity.readColumn(cursor, columnName, column);
                    // Every column is read through readColumn, but only the value of the column
                    // named "Reason" is kept.
                    if (columnName.equals("Reason")) {
                        reasons.add(value);
                    }
                }

                cursor.moveToNext();
            }

            cursor.close();
        } catch (Exception e) {
        }

        return reasons;
    }

    /**
     * Shows the change-password form. Like registration, Done closes the form before checking the
     * inputs.
     */
    public void showChangePasswordDialog() {
        Dialog dialog = this.changePasswordDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.changePasswordDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        View view = LayoutInflater.from(this.context).inflate(R.layout.company_pay_change_password_dialog, null);
        final EditText oldPasswordInput = (EditText) view.findViewById(R.id.companyPayOldPasswordInput);
        final EditText newPasswordInput = (EditText) view.findViewById(R.id.companyPayNewPasswordInput);
        final EditText confirmPasswordInput = (EditText) view.findViewById(R.id.companyPayNewPasswordConfirmInput);
        View doneButton = (Button) view.findViewById(R.id.changePasswordDoneButton);
        View cancelButton = (Button) view.findViewById(R.id.changePasswordCancelButton);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                Dialog current = CompanyPayActivity.this.changePasswordDialog;
                if (current != null) {
                    current.dismiss();
                    CompanyPayActivity.this.changePasswordDialog = null;
                }

                String oldPassword = oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                String error = "";
                // Error items join the same way as in registration. An empty new password adds
                // both the empty item and the six-digit item. The confirmation is compared only
                // when a new password was typed.
                if (oldPassword.length() == 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("");
                    builder.append("請輸入");
                    error = builder.toString();
                    builder = new StringBuilder();
                    builder.append(error);
                    builder.append("原付款密碼");
                    error = builder.toString();
                }

                if (newPassword.length() == 0) {
                    if (!error.equals("")) {
                        error = error + ",";
                    } else {
                        error = error + "請輸入";
                    }

                    error = error + "新付款密碼";
                }

                if (newPassword.length() != 6) {
                    if (!error.equals("")) {
                        error = error + ",";
                    } else {
                        error = error + "請輸入";
                    }

                    error = error + "付款密碼六位數";
                }

                if (!newPassword.equals(confirmPassword) && newPassword.length() > 0) {
                    if (!error.equals("")) {
                        error = error + ",";
                    }

                    error = error + "密碼確認錯誤";
                }

                if (error.equals("")) {
                    // The message has the form
                    // "%Act=Employee^SubAct=UpdateEmpPayPwd^EmployeePayPassword=<old>^NewEmployeePayPassword=<new>$".
                    // parseResponse hashes and stores the new value from this request when the
                    // reply succeeds.
                    StringBuilder message = new StringBuilder();
                    message.append("%Act=Employee");
                    message.append("^SubAct=UpdateEmpPayPwd");
                    message.append("^EmployeePayPassword=");
                    message.append(oldPassword);
                    message.append("^NewEmployeePayPassword=");
                    message.append(newPassword);
                    message.append("$");
                    CompanyPayActivity.this.new RequestTask(CompanyPayActivity.this.context, message.toString(), "請稍後", "修改付款密碼中。").start();
                } else {
                    CompanyPayActivity.this.showMessage(error);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                Dialog current = CompanyPayActivity.this.changePasswordDialog;
                if (current != null) {
                    current.dismiss();
                    CompanyPayActivity.this.changePasswordDialog = null;
                }

            }
        });
        builder.setView(view);
        this.changePasswordDialog = builder.show();
    }
}
