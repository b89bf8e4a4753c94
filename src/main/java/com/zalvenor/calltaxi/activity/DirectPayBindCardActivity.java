/*
 * Lets the user bind a payment card. The SDK form checks the input, and submitting it asks the SDK
 * for a prime. On success the prime is sent to the server in a DirectPay_BindCard request, along
 * with the card's last four digits, bincode and device ID. parseResponse decrypts the reply and
 * shows a success or failure dialog. The SDK is set up only once READ_PHONE_STATE is granted on
 * API 23 and above, either directly from onCreate or later in onRequestPermissionsResult; until
 * then tpdCard stays null. Views must be bound before setup, because the form listener writes to
 * statusText and submitButton.
 */
package com.zalvenor.calltaxi.activity;

import app.util.ClickFeedbackTask;
import app.util.TagClickListener;
import app.util.AesCipher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.api.TPDForm;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.callback.TPDCardGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDFormUpdateListener;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;
import tech.velreto.tpdirect.model.TPDStatus;

public class DirectPayBindCardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate; the SDK callbacks and the submit click post the progress dialog
     * runnables through it, so it must exist before any submit.
     */
    Handler uiHandler = null;
    TPDForm cardForm = null;
    TextView statusText = null;
    Button submitButton = null;
    /**
     * Stays null until setupTapPay runs, so onClick checks it before submitting.
     */
    TPDCard tpdCard = null;
    Button fraudIdButton = null;

    /**
     * Passed to requestPermissions; only the first entry's result is read back in
     * onRequestPermissionsResult.
     */
    String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    /**
     * Builds all SDK state in one pass: global setup, form listener, prime callbacks, then the
     * TPDCard that ties them together. It may run from onCreate or from the permission callback,
     * and both paths need bindViews to have run first.
     */
    private void setupTapPay() {
        // The app ID resource must be a plain integer string, or parseInt below throws and nothing
        // after it is set up.
        String appId = getResources().getString(R.string.tappay_app_id), appKey = getResources().getString(R.string.tappay_app_key);

        // The server type is fixed to Sandbox here, whatever the build.
        TPDSetup.setup(context, Integer.parseInt(appId), appKey, TPDServerType.Sandbox);
        NetworkService.log("TPDSetup", "TPDServerType = " + TPDSetup.getServerType().name());
        NetworkService.log("SDKVersion", "SDKVersion = " + TPDSetup.getVersion());

        cardForm = findViewById(R.id.cardForm);
        cardForm.setTextErrorColor(Color.RED);

        cardForm.setOnFormUpdateListener(new TPDFormUpdateListener() {
            @Override
            public void onStatusUpdated(TPDStatus status) {
                statusText.setText("");
                // A status value of 2 is treated as invalid. Only one message is shown, in the
                // order number, expiry, then CVV, so a bad number hides a bad expiry date.
                if (status.getNumberStatus() == 2) {
                    statusText.setText("Invalid Card Number");
                } else if (status.getExpiryStatus() == 2) {
                    statusText.setText("Invalid Expiration Date");
                } else if (status.getCvvStatus() == 2) {
                    statusText.setText("Invalid CCV");
                }

                // Submit is enabled only while every field is valid, which gives the SDK complete
                // input when submit() is called.
                submitButton.setEnabled(status.isAllValid());
            }
        });

        TPDCardGetPrimeSuccessCallback successCallback = new TPDCardGetPrimeSuccessCallback() {
            @Override
            public void onPrimeReceived(String prime, TPDCardInfoDto dto, String buyerId, TPDMerchantReferenceInfoDto tpdMerchantReferenceInfoDto) {
                // Closes the progress dialog that onClick opened before submit().
                uiHandler.post(dismissProgressRunnable);     // 先關閉進度對話盒
                String cardLastFour = dto.getLastFour();
                String bincode = dto.getBincode();
                NetworkService.log("TPDirect createToken", "token received");
                NetworkService.log("TPDirect createToken", "cardLastFour:  " + cardLastFour);

                // Request format: a leading %, key=value pairs joined by ^, and a trailing $. For
                // example, last four 4242 gives
                // "%Act=TapPay^SubAct=DirectPay_BindCard^LastFour=4242^...$". parseResponse looks
                // for the same Act and SubAct values.
                String reCreateData = "%Act=TapPay^SubAct=DirectPay_BindCard^LastFour=" + cardLastFour + "^Bincode=" + bincode + "^Prime=" + prime + "^FraudID=" + TPDSetup.getInstance(context).getRbaDeviceId() + "$";

                RequestTask reCreateViewThread = new RequestTask(context, reCreateData, "\u8acb\u7a0d\u5f8c", "\u65b0\u589e\u4fe1\u7528\u5361\u4e2d...");
                reCreateViewThread.start();
            }
        };

        TPDGetPrimeFailureCallback failureCallback = new TPDGetPrimeFailureCallback() {
            @Override
            public void onFailure(int status, String reportMsg) {
                // Closes the progress dialog on failure too, so it never stays open after a failed
                // prime request.
                uiHandler.post(dismissProgressRunnable);     // 先關閉進度對話盒
                NetworkService.log("TPDirect createToken", "failure: " + Integer.toString(status) + reportMsg);
                showConfirmDialog(R.drawable.ks_error_red, "", "\u4fe1\u7528\u5361\u9a57\u8b49\u5931\u6557", "", "\u78ba\u5b9a", null, null);
            }
        };

        tpdCard = TPDCard.create(cardForm).setSuccessCallback(successCallback).setFailureCallback(failureCallback);
    }

    /**
     * checkSelfPermission needs API 23, which is why onCreate calls this only on M and above.
     */
    private void ensurePhonePermission() {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            setupTapPay();
        } else {
            // When the request is answered, setup continues in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }
    }

    private void bindViews()
    {
        statusText = findViewById(R.id.statusText);
        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
        // Stays disabled until the form listener reports every field valid.
        submitButton.setEnabled(false);
    }

    @Override
    public Bundle parseResponse(String ret, String checkKey, String orderCode, boolean needDisconnect) {
        Bundle bundle = new Bundle();
        boolean isBreak = false;
        String dataKey = "Key", dataValue, act = "", subAct = "", result = "", reason = "", lastFour = "", rows = "";
        Bundle job;
        List<Bundle> bundleList;
        String[] jobArray, rowItemArray, rowDataArray;

        NetworkService.log("ActKey", checkKey);
        closeWaitDialog(orderCode);

        try {
            bundle = new Bundle();
            bundleList = new ArrayList<Bundle>();

            // Each record is stripped of startMarker and decrypted on its own. Values such as act
            // and result carry over between records, so a later record overwrites an earlier one.
            String[] retArray = ret.split(recordSeparator);
            for (String dataItem : retArray) {
                // Stops before decrypting the next record once a record with the awaited Act has
                // been read.
                if (!checkKey.equals("") && act.equals(checkKey)) break;

                String cret = AesCipher.decrypt(dataItem.replaceAll(startMarker, ""), null);
                NetworkService.log("Read", cret);

                String[] items = cret.split("\\^");
                for (String item : items) {
                    // Splits at the first =, so a value may itself contain =. Items with no = are
                    // skipped.
                    int idx = item.indexOf("=");
                    if (idx == -1) continue;

                    dataKey = item.substring(0, idx);
                    dataValue = item.substring(idx + 1);

                    if (dataKey.equals("Act")) {
                        act = dataValue;
                    } else if (dataKey.equals("Result")) {
                        result = dataValue;
                    } else if (dataKey.equals("Reason")) {
                        reason = dataValue;
                    } else if (dataKey.equals("Fleet") || dataKey.equals("CallNo") || dataKey.equals("VehicleID") ||
                            dataKey.equals("JobID") || dataKey.equals("IsReserve")) {
                        // not used on this screen
                    } else if (dataKey.equals("Rows")) {
                        rows = dataValue;
                    } else if (dataKey.equals("AppointDT") || dataKey.equals("RspExpectMins") || dataKey.equals("PnrName") ||
                            dataKey.equals("PnrTitle") || dataKey.equals("PnrCompany") || dataKey.equals("Email")) {
                        // not used on this screen
                    } else if (dataKey.equals("LastFour")) {
                        lastFour = dataValue;
                    } else if (dataKey.equals("JobList")) {
                        // Rows must come before JobList in the same reply. Otherwise rows is still
                        // "" and parseInt throws into the catch below.
                        int rowNum = Integer.parseInt(rows);
                        if (rowNum >= 1) {
                            // Rows are split on *, fields on |, and key and value on a backtick.
                            // For example, "A`1|B`2*A`3" gives two bundles, {A=1, B=2} and {A=3}.
                            jobArray = dataValue.split("\\*");
                            for (String row : jobArray) {
                                job = new Bundle();
                                rowItemArray = row.split("\\|");
                                for (String rowItem : rowItemArray) {
                                    rowDataArray = rowItem.split("\\`");
                                    // Fields without a backtick are dropped rather than stored
                                    // with an empty value.
                                    if (rowDataArray.length >= 2) {
                                        job.putString(rowDataArray[0], rowDataArray[1]);
                                    }
                                }

                                bundleList.add(job);
                            }
                        }
                    } else if (dataKey.equals("BlackList") || dataKey.equals("RecordList") || dataKey.equals("Shuttle") ||
                            dataKey.equals("ShuttleService") || dataKey.equals("ShuttleSpecialNotice") || dataKey.equals("MTPInfoList") ||
                            dataKey.equals("CarColor") || dataKey.equals("CarModel") || dataKey.equals("CarBrand") ||
                            dataKey.equals("Driver1PicURL") || dataKey.equals("CarPicURL") || dataKey.equals("License1PicURL") ||
                            dataKey.equals("Amount")) {
                        // not used on this screen
                    } else if (dataKey.equals("SubAct")) {
                        subAct = dataValue;
                    } else if (dataKey.equals("TPMerchantID") || dataKey.equals("AndroidMerchantPKey") ||
                            dataKey.equals("AppOSMerchantID")) {  // TapPay等第三方支付案接的merchantID
                        // not used on this screen
                    } else if (dataKey.equals("PayConfirmNo")) {    // 付款單號
                        // not used on this screen
                    }
                }
            }

            // With an empty checkKey, isBreak is true only when no Act was seen. In that case act
            // is "" and is not TapPay, so isBreak is reset to false below.
            isBreak = act.equals(checkKey);
            if (checkKey.equals("") || isBreak) {
                if (act.equals("TapPay")) {
                    if (subAct.equals("DirectPay_BindCard")) {
                        // Only a Result of exactly "0" counts as success; any other value, or a
                        // missing Result, takes the failure branch.
                        if (result.equals("0")) {
                            if (reason.equals("")) reason = "\u65b0\u589e\u6210\u529f\u3002";

                            if (!lastFour.equals("")) {
                                // For example, last four 4242 puts a line with 4242 above the
                                // reason text.
                                reason = "\u5361\u7247\u672b\u56db\u78bc  " + lastFour + "\n" + reason;
                            }

                            // Copied to a new local because reason is reassigned above and the
                            // Runnable can only capture an effectively final variable.
                            String msg = reason;
                            // The dialog and form calls are moved onto the UI thread with
                            // runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showConfirmDialog(R.drawable.ks_finish_green, "", msg, "",
                                            "\u78ba\u5b9a", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            // Closing the success dialog ends the screen. The
                                            // failure dialog below leaves it open so the user can
                                            // try again.
                                            DirectPayBindCardActivity.this.finish();
                                        }
                                    });

                                    cardForm.clearFocus();
                                    // The inputs are cleared in both branches, so card data never
                                    // stays in the form after the server replies.
                                    cardForm.clearInputs();
                                }
                            });
                        } else {
                            if (reason.equals("")) {
                                reason = "\u65b0\u589e\u5931\u6557\u3002";
                            }

                            String msg = reason;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showConfirmDialog(R.drawable.ks_error_red, "", msg, "",
                                            "\u78ba\u5b9a", null, null);

                                    cardForm.clearFocus();
                                    cardForm.clearInputs();
                                }
                            });
                        }
                    }
                } else {
                    // A reply that matched checkKey but is not a TapPay action does not count as
                    // handled.
                    isBreak = false;
                }
            }
            bundle.putBoolean("isBreak", isBreak);
        } catch (Exception ex) {
            NetworkService.log("Ex", ex.getMessage());
            if (bundle.containsKey("isBreak")) {
                bundle.remove("isBreak");
            }
            bundle.putBoolean("isBreak", false);
        }
        return bundle;
    }

    @Override
    public void onClick(View v) {
        // The click feedback runs for every view that uses this listener, before the view ID is
        // checked.
        ClickFeedbackTask task = new ClickFeedbackTask(v);
        task.start();

        switch (v.getId()) {
            case R.id.fraudId:
                Toast.makeText(this, "FraudId is:" + TPDSetup.getInstance(this).getRbaDeviceId(), Toast.LENGTH_SHORT).show();
                break;

            case R.id.submitButton:
                if(tpdCard != null){
                    ProgressDialogRunnable mPdd = new ProgressDialogRunnable(context, "\u8acb\u7a0d\u5f8c", "\u8655\u7406\u4e2d\uff0c\u8acb\u7a0d\u5019\u3002");
                    // The progress dialog is posted first. Whichever prime callback fires then
                    // closes it.
                    uiHandler.post(mPdd);
                    tpdCard.submit();
                }

                // The keyboard is closed even when tpdCard is still null.
                CloseSoftKeyboard(cardForm);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct_pay_bind_card);

        // Must be created before setupTapPay, whose callbacks post to it.
        uiHandler = new Handler();
        initActivity();
        // Must come before setupTapPay, whose form listener uses statusText and submitButton.
        bindViews();

        fraudIdButton=findViewById(R.id.fraudId);
        fraudIdButton.setOnClickListener(this);

        // 初始化
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ensurePhonePermission();
        } else {
            // On API levels below 23 the permission is granted at install, so setup runs at once.
            setupTapPay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, changes nothing.
        if (grantResults.length > 0) {
            int grantResult = grantResults[0];
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == permissionRequestCode) {
                    // The permission is checked again before setup, even though the result already
                    // says it was granted.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        setupTapPay();
                    }
                }
            } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                // Without the permission the SDK is never set up, so dismissing this message also
                // finishes the screen.
                showMessage("\u6b0a\u9650\u4e0d\u8db3", "\u672a\u53d6\u5f97\u6b0a\u9650,\u7121\u6cd5\u4f7f\u7528\u3002", new TagClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        DirectPayBindCardActivity.this.finish();
                    }
                });
            }
        }
    }
}
