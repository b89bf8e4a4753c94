/*
 * Runs a scan-then-pay flow for a fare through Google Pay and the TPD payment library. A scan, or
 * the amount keypad opened from a driver-info URL, stores the fare in statusText's tag as a
 * semicolon string and requests merchant data. parseResponse then calls launchWalletPayment, whose
 * result returns to onActivityResult under code 102. Tapping the overlay shown there requests a
 * prime, payByPrime sends it on, and parseResponse shows the server's answer. The statusText tag
 * links these steps and is cleared once the prime is sent or the flow is cancelled.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.TransactionListAdapter;

import app.util.AesCipher;
import app.util.ClickFeedbackTask;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

import tech.velreto.tpdirect.api.TPDCard;
import tech.velreto.tpdirect.api.TPDConsumer;
import tech.velreto.tpdirect.api.TPDGooglePay;
import tech.velreto.tpdirect.api.TPDMerchant;
import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.callback.TPDGetPrimeFailureCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback;
import tech.velreto.tpdirect.callback.TPDGooglePayListener;
import tech.velreto.tpdirect.callback.dto.TPDCardInfoDto;
import tech.velreto.tpdirect.callback.dto.TPDMerchantReferenceInfoDto;

/**
 * Registers itself as the library's readiness listener and as both prime callbacks, so onResult,
 * onPrimeReceived and onFailure below run when this activity is passed to the TPD library as
 * listener or callback.
 */
public class GooglePaymentActivity extends BaseActivity implements TPDGooglePayListener, TPDGetPrimeFailureCallback, TPDGooglePayGetPrimeSuccessCallback
{
    /**
     * Overlay shown after Google Pay returns payment data; while visible, its click listener
     * requests the prime, and it is hidden with its listener removed whenever the flow resets.
     */
    private RelativeLayout paymentOverlay;

    /**
     * Created in setupGooglePay; later calls on it (requestPayment, requestPrime) rely on setup
     * having run, which onCreate allows only after the credentials and permission checks.
     */
    private TPDGooglePay googlePay;
    /**
     * Card brands handed to the merchant settings in setupGooglePay.
     */
    private TPDCard.CardType[] supportedCardTypes = {
            TPDCard.CardType.Visa,
            TPDCard.CardType.MasterCard,
            TPDCard.CardType.JCB,
            TPDCard.CardType.AmericanExpress
    };
    /**
     * Payment data from the code-102 result, kept until the overlay tap (or a code-103 result)
     * passes it to requestPrime; it is only replaced when that result carries an intent.
     */
    private PaymentData maskedWallet = null;

    /**
     * Both permissions must be held before setupGooglePay runs; requestPermissionsAndSetup and
     * onRequestPermissionsResult each check both of them.
     */
    String[] requiredPermissions = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA};

    /**
     * Loaded once in initViews, with the theme on API 23 and up; textColorNormal is reapplied
     * every time statusText is reset.
     */
    ColorStateList textColorNormal;
    ColorStateList textColorHint;
    ColorStateList textColorSuccess;

    Button cardButton = null;
    Button payButton = null;
    Button historyButton = null;

    /**
     * Its tag carries the pending fare as 'serial;amount;fleet;result;reason;team;driver', with
     * the last two optional; handleScanResult and the keypad confirm set it, and the
     * GetTPMerchantID reply and payByPrime read it back by index.
     */
    TextView statusText = null;

    /**
     * Keypad view references are rebound from a freshly inflated layout each time showKeypadDialog
     * runs, so the listeners below act on the dialog currently shown.
     */
    TextView keypadAmountText = null;
    TextView driverInfoText = null;
    Button keypadKey1 = null;
    Button keypadKey2 = null;
    Button keypadKey3 = null;
    Button keypadKey4 = null;
    Button keypadKey5 = null;
    Button keypadKey6 = null;
    Button keypadKey7 = null;
    Button keypadKey8 = null;
    Button keypadKey9 = null;
    Button keypadKey0 = null;
    Button dialogCancelButton =null;
    Button dialogConfirmButton = null;
    Button keypadBackspaceButton = null;
    Button keypadClearButton = null;

    /**
     * At most one keypad dialog is kept: a new one dismisses the old first, and cancel or confirm
     * dismiss it and null this field.
     */
    AlertDialog keypadDialog = null;


    /**
     * Initialises the TPD library against the production server, builds merchant and consumer
     * settings and asks whether Google Pay can be used; the answer arrives in onResult, which
     * enables the pay button.
     */
    private void setupGooglePay()
    {
        // appId must be a decimal integer: onCreate only rejects an empty value, and a non-numeric
        // one makes parseInt throw NumberFormatException here with no catch around it.
        TPDSetup.setup(context, Integer.parseInt(NetworkService.appId), NetworkService.appKey, TPDServerType.Production);

        TPDMerchant merchant = new TPDMerchant();
        merchant.setCardTypes(supportedCardTypes);

        TPDConsumer consumer = new TPDConsumer();

        consumer.setActive(false);
        consumer.setVerified(false);
        consumer.setPremium(true);

        googlePay = new TPDGooglePay(this, merchant, consumer);
        // This activity is passed as the listener, so the readiness answer lands in onResult.
        googlePay.isReadyToPay2(this);
    }


    /**
     * Parses a scanned string in one of two formats. A semicolon record, possibly wrapped and
     * encrypted, becomes the pending fare and triggers a merchant-data request. An http(s) URL
     * carrying an encrypted GTKDriverInfo parameter opens the amount keypad instead. Any
     * exception, including a non-numeric amount, ends in a toast of its message.
     */
    private void handleScanResult(String scanResult)
    {
        // A wrapped payload begins with startMarker and ends with recordSeparator; one character
        // is dropped from each end and the rest decrypted before the usual parsing.
        if (scanResult.startsWith(startMarker) && scanResult.endsWith(recordSeparator))
        {
            String rawContent = scanResult.substring(1);
            rawContent = rawContent.substring(0, rawContent.length() - 1);
            rawContent = AesCipher.decrypt(rawContent, null);

            scanResult = rawContent;

            NetworkService.log("Content", scanResult);
        }

        try
        {
            // Records need at least five fields: serial, amount, fleet, result code and reason,
            // with team at index 5 and driver at 6 optional. Example: 'S1;100;F;0;' splits to only
            // four fields because Java drops trailing empties, so it falls through to the
            // unrecognised-scan toast.
            String[] segments = scanResult.split(";");
            if (segments.length > 4)
            {
                String serialNo = segments[0];
                String amount = segments[1];
                String fleet = segments[2];

                String maskedCardNo = "";

                String resultCode = segments[3];
                String reason = "";

                // An empty serial or a non-positive amount is rejected with a rescan toast; a
                // non-numeric amount makes parseInt throw into the outer catch instead.
                if (serialNo.length() <= 0 || Integer.parseInt(amount) <= 0)
                {
                    Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();

                }
                else if (resultCode.equals("0"))
                {

                    String driverNo = "";


                    // Result code 0 marks the record as payable; segment 4 is an optional reason
                    // shown under the amount.
                    reason = segments[4];

                    // Appends the currency character only when missing, so '100' and '100元' both
                    // display as '金額:100元'.
                    String amountString = "金額:" + (amount.endsWith("元") ? amount : amount + "元");

                    //原因
                    if (reason.length() > 0)
                    {
                        amountString = amountString + "\n原因:" + reason;
                    }

                    //車隊
                    if (segments.length > 5)
                    {
                        // Segment 5 holds the team, shown only when NetworkService.showFleet is 1
                        // but sent to the server as Fleet either way.
                        maskedCardNo = segments[5];

                        if (maskedCardNo.length() > 0)
                        {
                            if (NetworkService.showFleet == 1)
                            {
                                amountString = amountString + "\n車隊:" + maskedCardNo;
                            }
                        }
                    }

                    //隊員
                    if (segments.length > 6)
                    {
                        // Segment 6 is the driver number, always shown when non-empty and sent as
                        // CallNo.
                        driverNo = segments[6];

                        if (driverNo.length() > 0)
                        {
                            amountString = amountString + "\n隊編:" + driverNo;
                        }
                    }

                    statusText.setText(amountString);
                    statusText.setTextColor(textColorNormal);
                    // The decrypted record itself becomes the tag so later steps can re-split it;
                    // the read-back just below therefore always finds a String.
                    statusText.setTag(scanResult);


                    Object statusTextData = statusText.getTag();
                    if(statusTextData != null && statusTextData instanceof String == true)
                    {
                        String content = String.valueOf(statusTextData);
                        String[] contentSegments = content.split(";");

                        String contentSerialNo = contentSegments[0];
                        String contentAmount = contentSegments[1];
                        String contentFleet = contentSegments[2];
                        String contentMaskedCardNo = contentSegments.length > 5 ? contentSegments[5] : "";
                        String contentDriverNo = contentSegments.length > 6 ? contentSegments[6] : "";

                        // Fleet and CallNo come from segments 5 and 6 rather than segment 2, and
                        // the amount is sent as scanned; the reply is handled by the
                        // GetTPMerchantID branch of parseResponse.
                        String sendData = "%Act=TapPay^SubAct=GetTPMerchantID^Fleet=" + contentMaskedCardNo + "^CallNo=" + contentDriverNo + "^Amount=" + contentAmount + "$";
                        RequestTask t = new RequestTask(context, sendData, "請稍後","取得付款資訊中。");
                        t.start();
                    }
                }
                else
                {
                    // Any non-zero result code shows segment 4 as a toast and leaves the pending
                    // fare untouched.
                    reason = segments[4];
                    Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                }
            }
            else if (scanResult.startsWith("http://") || scanResult.startsWith("https://"))
            {
                // Only URLs with a GTKDriverInfo query parameter do anything; other URLs are
                // ignored without a message.
                Uri u = Uri.parse(scanResult);
                if(u.getQueryParameterNames().contains("GTKDriverInfo"))
                {
                    String driverInfo = u.getQueryParameter("GTKDriverInfo");
                    String decryptInfo = AesCipher.decrypt(driverInfo, null);

                    NetworkService.log("Decrypt GTKDriverInfo", decryptInfo);

                    // The decrypted value is 'team,driver': 'T1,D5' opens the keypad for team T1
                    // and driver D5, while fewer than two fields does nothing.
                    String[] decryptInfoSegments = decryptInfo.split(",");
                    if(decryptInfoSegments.length >= 2)
                    {
                        String team = decryptInfoSegments[0];
                        String driverNo = decryptInfoSegments[1];

                        showKeypadDialog(team, driverNo);
                    }
                }
            }
            else
            {
                Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests both permissions together when either is missing, leaving setup to
     * onRequestPermissionsResult; when both are already held, sets up Google Pay straight away.
     */
    private void requestPermissionsAndSetup()
    {
        int readPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        }
        else
        {
            setupGooglePay();
        }
    }

    /**
     * Sends the received prime with the pending fare from statusText's tag, then clears the status
     * text and tag whether or not a request went out, so each prime consumes the pending fare.
     */
    private void payByPrime(String prime)
    {
        Object statusTextData = statusText.getTag();
        if(statusTextData != null && statusTextData instanceof String == true)
        {
            String content = String.valueOf(statusTextData);
            String[] segments = content.split(";");

            String serialNo = segments[0];
            String amount = segments[1];
            String fleet = segments[2];
            // Example: the keypad tag ';100;;;;T1;D5;' gives Amount 100, Fleet T1, CallNo D5 and
            // an empty JobID, because segment 0 is empty.
            String maskedCardNo = segments.length > 5 ? segments[5] : "";
            String driverNo = segments.length > 6 ? segments[6] : "";

            String sendData = "%Act=TapPay^SubAct=AndroidPay_PayByPrime^Amount=" + amount + "^Prime=" + prime + "^Fleet=" + maskedCardNo + "^CallNo=" + driverNo + "^JobID=" + serialNo + "$";
            RequestTask t = new RequestTask(context, sendData, "請稍後","結帳中請稍後。");
            t.start();
        }

        if(statusText != null)
        {
            statusText.setText("");
            statusText.setTextColor(textColorNormal);
            statusText.setTag(null);
        }
    }



    /**
     * Loads colours, binds the main views and wires the pay and history buttons; it must run after
     * setContentView and before anything touches payButton, statusText or paymentOverlay.
     */
    private void initViews()
    {
        Resources.Theme theme = getTheme();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            textColorNormal = this.getResources().getColorStateList(R.color.textSubtitle1, theme);
            textColorHint = this.getResources().getColorStateList(R.color.textHint, theme);
            textColorSuccess = this.getResources().getColorStateList(R.color.textScreenTitle, theme);
        }
        else
        {
            textColorNormal = this.getResources().getColorStateList(R.color.textSubtitle1);
            textColorHint = this.getResources().getColorStateList(R.color.textHint);
            textColorSuccess = this.getResources().getColorStateList(R.color.textScreenTitle);
        }

        cardButton = (Button) findViewById(R.id.payCardButton);
        payButton = (Button) findViewById(R.id.payButton);
        historyButton = (Button) findViewById(R.id.historyButton);

        statusText = (TextView) findViewById(R.id.statusText);

        paymentOverlay = (RelativeLayout) findViewById(R.id.paymentOverlay);
        // The overlay starts hidden and unclickable; it only becomes active after a successful
        // code-102 result.
        paymentOverlay.setVisibility(View.INVISIBLE);
        paymentOverlay.setOnClickListener(null);

        // The card button is hidden and given no listener.
        cardButton.setVisibility(View.GONE);

        // Starting a new scan drops any pending fare and disarms the overlay before the scanner
        // opens, so the next payment uses only the new scan.
        payButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                ClickFeedbackTask feedbackTask = new ClickFeedbackTask(v);
                feedbackTask.start();

                paymentOverlay.setVisibility(View.INVISIBLE);
                paymentOverlay.setOnClickListener(null);

                if(statusText != null)
                {
                    statusText.setText("");
                    statusText.setTextColor(textColorNormal);
                    statusText.setTag(null);
                }

                // Opens the scanner after a 100 ms delay posted on a main-thread Handler.
                Handler scanHandler = new Handler();
                scanHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startQrScan();
                    }

                }, 100);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                ClickFeedbackTask feedbackTask = new ClickFeedbackTask(v);
                feedbackTask.start();

                // The history screen receives Act and SubAct extras asking for payment records, is
                // opened with activityRequestCode, and this activity finishes right after
                // launching it.
                Bundle bundle = new Bundle();

                bundle.putString("Act","TapPay");
                bundle.putString("SubAct","GetPayRecords");

                Intent i = new Intent();
                i.setClass(context,HistoryPayActivity.class);
                i.putExtras(bundle);

                openActivity(i,activityRequestCode);
                finish();
            }
        });
    }

    /**
     * Opens, 500 ms later on the handler, an amount keypad for the given team and driver;
     * confirming a positive whole amount builds a record shaped like a scan, stores it as the
     * pending fare and requests merchant data just as a scanned record does.
     */
    private void showKeypadDialog(final String team, final String driverNo)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Replaces any keypad already showing, so keypadDialog stays the only one.
                if(keypadDialog != null && keypadDialog.isShowing() == true)
                {
                    keypadDialog.dismiss();
                    keypadDialog = null;
                }

                View keypadView = LayoutInflater.from(context).inflate(R.layout.layout_keypad, null);


                try
                {
                    AlertDialog.Builder keypadBuilder = new AlertDialog.Builder(context);
                    keypadBuilder.setView(keypadView);


                    keypadAmountText = (TextView) keypadView.findViewById(R.id.keypadAmountText);
                    driverInfoText = (TextView) keypadView.findViewById(R.id.driverInfoText);

                    keypadKey1 = (Button) keypadView.findViewById(R.id.keypadKey1);
                    keypadKey2 = (Button) keypadView.findViewById(R.id.keypadKey2);
                    keypadKey3 = (Button) keypadView.findViewById(R.id.keypadKey3);
                    keypadKey4 = (Button) keypadView.findViewById(R.id.keypadKey4);
                    keypadKey5 = (Button) keypadView.findViewById(R.id.keypadKey5);
                    keypadKey6 = (Button) keypadView.findViewById(R.id.keypadKey6);
                    keypadKey7 = (Button) keypadView.findViewById(R.id.keypadKey7);
                    keypadKey8 = (Button) keypadView.findViewById(R.id.keypadKey8);
                    keypadKey9 = (Button) keypadView.findViewById(R.id.keypadKey9);
                    keypadKey0 = (Button) keypadView.findViewById(R.id.keypadKey0);

                    dialogCancelButton = (Button) keypadView.findViewById(R.id.dialogCancelButton);
                    dialogConfirmButton = (Button) keypadView.findViewById(R.id.dialogConfirmButton);

                    keypadBackspaceButton = (Button) keypadView.findViewById(R.id.keypadBackspaceButton);
                    keypadClearButton = (Button) keypadView.findViewById(R.id.keypadClearButton);

                    // With showFleet 0 the driver-info line is hidden entirely; otherwise both
                    // team and driver are shown.
                    if (NetworkService.showFleet == 0)
                    {
                        driverInfoText.setText("隊編:" + driverNo);
                        driverInfoText.setVisibility(View.GONE);
                    }
                    else
                    {
                        driverInfoText.setText("車隊:" + team + "    隊編:" + driverNo);
                    }

                    keypadKey1.setOnClickListener(keypadDigitListener);
                    keypadKey2.setOnClickListener(keypadDigitListener);
                    keypadKey3.setOnClickListener(keypadDigitListener);
                    keypadKey4.setOnClickListener(keypadDigitListener);
                    keypadKey5.setOnClickListener(keypadDigitListener);
                    keypadKey6.setOnClickListener(keypadDigitListener);
                    keypadKey7.setOnClickListener(keypadDigitListener);
                    keypadKey8.setOnClickListener(keypadDigitListener);
                    keypadKey9.setOnClickListener(keypadDigitListener);
                    keypadKey0.setOnClickListener(keypadDigitListener);

                    dialogCancelButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                            if(keypadDialog != null && keypadDialog.isShowing() == true)
                            {
                                keypadDialog.dismiss();
                                keypadDialog = null;
                            }
                        }
                    });

                    dialogConfirmButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                            // The dialog closes before the amount is checked, so an unusable
                            // amount simply closes it.
                            if(keypadDialog != null && keypadDialog.isShowing() == true)
                            {
                                keypadDialog.dismiss();
                                keypadDialog = null;
                            }

                            String amountString = keypadAmountText.getText().toString();

                            try
                            {
                                // Integer.parseInt accepts only whole numbers, so zero, an empty
                                // string or a value with a decimal point goes no further and the
                                // empty catch ends the handler quietly.
                                int amountInt = Integer.parseInt(amountString);
                                if(amountInt > 0)
                                {
                                    // Mimics a scanned record: ';100;;;;T1;D5;' splits to seven
                                    // fields with empty serial, fleet, result and reason, amount
                                    // 100 at index 1, team at 5 and driver at 6, matching what
                                    // payByPrime and parseResponse read.
                                    String scanResult = ";" + amountString + ";;;;" + team + ";" + driverNo + ";";

                                    amountString = amountString.endsWith("元") ? amountString : amountString + "元";

                                    //金額
                                    String amountDesc = "金額:" + amountString;

                                    //車隊
                                    if (team.length() > 0)
                                    {
                                        if (NetworkService.showFleet == 1)
                                        {
                                            amountDesc = amountDesc + "\n車隊:" + team;
                                        }
                                    }

                                    //隊員
                                    if (driverNo.length() > 0)
                                    {
                                        amountDesc = amountDesc + "\n隊編:" + driverNo;
                                    }

                                    statusText.setText(amountDesc);
                                    statusText.setTextColor(textColorNormal);
                                    statusText.setTag(scanResult);

                                    // Unlike the scan path, the amount sent here already carries
                                    // the currency suffix, for example 'Amount=100元', while the
                                    // tag holds the bare number.
                                    String sendData = "%Act=TapPay^SubAct=GetTPMerchantID^Fleet=" + team + "^CallNo=" + driverNo + "^Amount=" + amountString + "$";

                                    RequestTask t = new RequestTask(context, sendData, "請稍後", "取得付款資訊中。");
                                    t.start();
                                }
                            }
                            catch(Exception ex)
                            {

                            }
                        }
                    });

                    keypadBackspaceButton.setOnClickListener(keypadBackspaceListener);
                    keypadClearButton.setOnClickListener(keypadClearListener);

                    keypadDialog = keypadBuilder.show();
                    // Touches outside the dialog do not close it, leaving cancel and confirm as
                    // the buttons that do.
                    keypadDialog.setCanceledOnTouchOutside(false);
                }
                catch(Exception ex)
                {

                }
            }
        }, 500);
    }

    /**
     * Asks Google Pay for a final-priced TWD payment; the amount string must be a bare number,
     * which is why the GetTPMerchantID branch strips the currency character before calling.
     */
    private void launchWalletPayment(String fleet, String driverNo, String merchantKey, String amount)
    {
        // the result comes back to onActivityResult with request code 102
        googlePay.requestPayment(TransactionInfo.newBuilder()
                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                .setTotalPrice(amount)
                .setCurrencyCode("TWD")
                .build(), 102);
    }

    /**
     * Appends the pressed button's text to the amount. It refuses a second decimal point, a value
     * above 99999 and a third decimal place, and it replaces a lone '0' unless the key is '.'.
     * Examples: '0' plus '5' gives '5', '99999' plus '0' is 999990 and refused, '12.34' plus '5'
     * is refused.
     */
    private View.OnClickListener keypadDigitListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v instanceof Button == true)
            {
                String digitString = ((Button)v).getText().toString();
                String amountString = keypadAmountText.getText().toString();

                int dotPosition = amountString.indexOf(".");

                if (digitString.length() > 0)
                {
                    if (digitString.equals(".") && dotPosition != -1)
                    {
                        return;
                    }

                    // The cap is tested on the value after the keypress, so 99999 itself is still
                    // accepted.
                    double amountDouble = Double.parseDouble(amountString + digitString);
                    if (amountDouble > 99999.0)
                    {
                        return;
                    }

                    // Splits on a literal dot: '12.3' gives ['12','3'], and only a second part of
                    // exactly two digits blocks further input.
                    String[] decimalComponents = amountString.split("\\.");
                    if (decimalComponents.length >= 2 && decimalComponents[1].length() == 2)
                    {
                        return;
                    }

                    if (amountString.equals("0") && !digitString.equals("."))
                    {
                        keypadAmountText.setText(digitString);
                    }
                    else
                    {
                        keypadAmountText.setText(amountString + digitString);
                    }
                }
            }
        }
    };

    /**
     * Removes the last character; a single remaining character becomes '0' so the display is never
     * empty, and '0' itself is left alone.
     */
    private View.OnClickListener keypadBackspaceListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String amountString = keypadAmountText.getText().toString();

            if (!amountString.equals("0"))
            {
                if (amountString.length() == 1)
                {
                    keypadAmountText.setText("0");
                }
                else
                {
                    keypadAmountText.setText(amountString.substring(0, amountString.length() - 1));
                }
            }
        }
    };

    /**
     * Resets the amount to '0', the same empty state that backspace reaches.
     */
    private View.OnClickListener keypadClearListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            keypadAmountText.setText("0");
        }
    };









    /**
     * Shows a long toast for a wallet error code: 406 gets a spending-limit message, and every
     * other code, including -1 when the result had no error extra, gets the generic unavailable
     * message.
     */
    protected void showWalletError(int errorCode)
    {
        switch (errorCode)
        {
            // spending limit exceeded
            case 406:
                Toast.makeText(this, "You have exceeded your spending limit" +
                        "Error code:" + errorCode, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, "Google Wallet is unavailable\n" +
                        "Error code:" + errorCode, Toast.LENGTH_LONG).show();
                break;
        }
    }


    /**
     * Readiness answer from isReadyToPay2: on success it enables the pay button that onCreate
     * disabled, otherwise it shows the library's message in a dialog and the button stays
     * disabled.
     */
    @Override
    public void onResult(boolean isGooglePayReadyToPay, String message)
    {
        if(isGooglePayReadyToPay == true)
        {
            payButton.setEnabled(true);
            Toast.makeText(context, "歡迎使用 Google Pay！", Toast.LENGTH_LONG).show();
        }
        else
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("訊息");
            alert.setMessage(message);
            alert.setPositiveButton("確定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }


    /**
     * Routes activity results: a scanner result goes to handleScanResult, codes 102 and 103 drive
     * the Google Pay steps, code 1 shows a wallet error, and any other code goes to the base
     * class. Any exception, such as a null intent on a successful scan, is shown as a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            NetworkService.log("requestCode", String.valueOf(requestCode));
            NetworkService.log("resultCode", String.valueOf(resultCode));

            // The scanner code is tested first, so it takes priority over the literal codes in the
            // switch below.
            if(requestCode == qrScanRequestCode)
            {
                if (resultCode == RESULT_OK)
                {
                    String resultContent = data.getStringExtra("QRScanResult");

                    handleScanResult(resultContent);
                }
            }
            else
            {
                int errorCode = -1;

                if (data != null)
                {
                    // The code stays -1 when there is no intent or it carries no error extra.
                    errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
                }

                switch (requestCode)
                {
                    // full wallet request
                    case 103:
                    {
                        switch (resultCode)
                        {
                            case RESULT_OK:
                                // With a full wallet present, a prime is requested with the stored
                                // payment data, and this activity receives the success or failure
                                // callback.
                                if (data != null && data.hasExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET"))
                                {
                                    googlePay.requestPrime(maskedWallet, this, this);

                                }
                                else if (data != null && data.hasExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET"))
                                {
                                    NetworkService.log("GooglePayment", "MaskWallet obtained within FullWallet Request code");
                                }

                                // Logs only whether a payment token is present, never the token
                                // itself.
                                if(data != null)
                                {
                                    FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");

                                    NetworkService.log("GooglePayment", "paymentToken obtained: " + (fullWallet != null && fullWallet.getPaymentMethodToken() != null));

                                }
                                break;
                            case RESULT_CANCELED:
                                Toast.makeText(context, "交易取消。", Toast.LENGTH_SHORT).show();
                                break;

                            default:
                                showWalletError(errorCode);
                        }
                        break;
                    }
                    // wallet error
                    case 1:
                    {
                        showWalletError(errorCode);
                        break;
                    }
                    // payment data request started by launchWalletPayment
                    case 102:
                    {
                        switch (resultCode)
                        {
                            // Payment data is stored and the overlay armed; the prime is requested
                            // only when the user taps the overlay.
                            case RESULT_OK:
                                if (data != null)
                                {
                                    Log.d("GooglePayment", "MaskedWallet obtained");
                                    maskedWallet = PaymentData.getFromIntent(data);
                                }

                                paymentOverlay.setVisibility(View.VISIBLE);
                                paymentOverlay.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        paymentOverlay.setVisibility(View.INVISIBLE);
                                        // Success forwards the prime to payByPrime; failure shows
                                        // the library's report in a dialog whose OK button
                                        // finishes the activity, as onFailure below does.
                                        googlePay.requestPrime(maskedWallet, new TPDGooglePayGetPrimeSuccessCallback()
                                        {
                                            @Override
                                            public void onPrimeReceived(String prime, TPDCardInfoDto cardInfo, TPDMerchantReferenceInfoDto merchantReferenceInfo)
                                            {
                                                payByPrime(prime);
                                            }
                                        }, new TPDGetPrimeFailureCallback()
                                        {
                                            @Override
                                            public void onFailure(int status, String reportMessage)
                                            {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                                alert.setTitle("錯誤訊息");
                                                alert.setMessage(reportMessage);
                                                alert.setPositiveButton("確定", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });
                                                alert.show();
                                            }
                                        });
                                    }
                                });
                                break;
                            // A cancelled payment disarms the overlay and drops the pending fare,
                            // so the next scan starts from an empty status.
                            case RESULT_CANCELED:
                                paymentOverlay.setVisibility(View.INVISIBLE);
                                paymentOverlay.setOnClickListener(null);

                                if(statusText != null)
                                {
                                    statusText.setText("");
                                    statusText.setTextColor(textColorNormal);
                                    statusText.setTag(null);
                                }

                                Toast.makeText(context, "交易取消。", Toast.LENGTH_SHORT).show();

                                break;
                            default:
                                showWalletError(errorCode);
                        }
                        break;
                    }
                    default:
                    {
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Views are bound before payButton is disabled, and the activity closes before any setup when
     * appId or appKey is empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_google);

        initActivity();
        initViews();

        payButton.setEnabled(false);

        if(NetworkService.appId.equals("") == true || NetworkService.appKey.equals("") == true)
        {
            finish();
            return;
        }

        //Android 6.0 以下，不需於執行階段取得權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissionsAndSetup();
        }
        else
        {
            setupGooglePay();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Only the first grant result picks the branch. If it is granted and the code is
     * permissionRequestCode, both permissions are checked again and setup runs only when both are
     * held. A denied first result calls onPermissionDenied whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0)
        {
            switch (grantResults[0])
            {
                case PackageManager.PERMISSION_GRANTED:
                    if (requestCode == permissionRequestCode)
                    {
                        int readPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                        int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

                        if (readPhoneStatePermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED)
                        {
                            setupGooglePay();
                        }
                        else
                        {
                            onPermissionDenied();
                        }
                    }
                    break;

                case PackageManager.PERMISSION_DENIED:
                    // Continues into default, which only breaks.
                    onPermissionDenied();
                default:
                    break;
            }
        }
    }

    /**
     * Prime failure callback used by the code-103 path: shows the report and finishes the activity
     * when the user confirms.
     */
    @Override
    public void onFailure(int status, String reportMessage)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("錯誤訊息");
        alert.setMessage(reportMessage);
        alert.setPositiveButton("確定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });
        alert.show();
    }

    /**
     * Parses a server reply made of encrypted packets and acts on the fields read up to the packet
     * whose Act equals actKey, or on every packet when actKey is empty. Fields go into locals,
     * later packets overwriting earlier ones, then the work branches on SubAct, with UI changes
     * posted to the main thread. The returned Bundle's isBreak is true only when a packet matched
     * actKey and its Act is the payment Act tested below.
     */
    @Override
    public Bundle parseResponse(String response, String actKey,String sourceTitle,boolean isShow)
    {
        boolean isBreak = false;

        NetworkService.log("ActKey",actKey);

        // The wait dialog for sourceTitle is closed before parsing starts, so it closes even when
        // parsing fails.
        closeWaitDialog(sourceTitle);

        Bundle message = new Bundle();

        try
        {
            List<Bundle> list = new ArrayList<>();
            String resultCode = "";
            String reason = "";

            String act = "";
            String subAct = "";

            String teamNo = "";
            String driverNo = "";
            String licenseNo = "";
            String recordCount = "";
            String amount = "";

            String tpMerchantID = "";
            String androidMerchantPKey = "";
            String payConfirmNo = "";
            String recordList = "";

            // recordSeparator is used as a regular expression by split here, and startMarker
            // likewise by replaceAll below.
            String[] acts = response.split(recordSeparator);

            // stop reading packets once the requested act has been read
            for(String a : acts)
            {
                // Once a packet's Act equals actKey the next iteration breaks, so packets after
                // the matching one are never read; with an empty actKey every packet is read.
                if(actKey.equals("") || !act.equals(actKey))
                {
                    String encryptContent = a.replaceAll(startMarker, "");

                    encryptContent = AesCipher.decrypt(encryptContent, null);

                    NetworkService.log("Read", encryptContent);

                    String[] feed = encryptContent.split("\\^");

                    for (String s : feed)
                    {
                        // Splits at the first '=' only, so a value may itself contain '=':
                        // 'Prime=ab=c' gives key Prime and value 'ab=c'; a pair with no '=' is
                        // skipped.
                        int equalPos = s.indexOf("=");

                        if (equalPos != -1)
                        {
                            String[] keyValue = new String[2];
                            keyValue[0] = s.substring(0, equalPos);
                            keyValue[1] = s.substring(equalPos + 1);

                            if (keyValue[0].equals("Act"))
                            {
                                act = keyValue[1];
                            }
                            else if (keyValue[0].equals("Result"))
                            {
                                resultCode = keyValue[1];
                            }
                            else if (keyValue[0].equals("Reason"))
                            {
                                reason = keyValue[1];
                            }
                            else if (keyValue[0].equals("Fleet"))
                            {
                                teamNo = keyValue[1];
                            }
                            else if (keyValue[0].equals("CallNo"))
                            {
                                driverNo = keyValue[1];
                            }
                            else if (keyValue[0].equals("VehicleID"))
                            {
                                licenseNo = keyValue[1];
                            }
                            else if (keyValue[0].equals("JobID") || keyValue[0].equals("IsReserve"))
                            {
                                //JobID不使用
                            }
                            else if (keyValue[0].equals("Rows"))
                            {
                                recordCount = keyValue[1];
                            }
                            else if (keyValue[0].equals("AppointDT") || keyValue[0].equals("RspExpectMins") || keyValue[0].equals("PnrName") || keyValue[0].equals("PnrTitle") || keyValue[0].equals("PnrCompany") || keyValue[0].equals("Email"))
                            {
                                //不使用
                            }
                            else if (keyValue[0].equals("JobList"))
                            {
                                // Rows must come before JobList in the reply: with recordCount
                                // still empty, parseInt throws and the whole parse ends in the
                                // catch with isBreak false.
                                int count = Integer.parseInt(recordCount);
                                if (count >= 1)
                                {
                                    String records = keyValue[1];

                                    // Records are split on '*', fields on '|', and key from value
                                    // on a backtick; 'A`1|B`2*A`3' yields two bundles, {A=1, B=2}
                                    // and {A=3}, and pairs without a backtick are skipped.
                                    String[] callList = records.split("\\*");
                                    for (String callRecord : callList)
                                    {
                                        Bundle record = new Bundle();
                                        String callFields = callRecord;

                                        String[] recordListFields = callFields.split("\\|");

                                        for (String fieldPair : recordListFields)
                                        {
                                            String[] recordFields = fieldPair.split("\\`");

                                            if (recordFields.length >= 2)
                                            {
                                                record.putString(recordFields[0], recordFields[1]);
                                            }
                                        }

                                        list.add(record);
                                    }
                                }
                            }
                            else if (keyValue[0].equals("BlackList"))
                            {
                                //黑名單不使用
                            }
                            else if (keyValue[0].equals("RecordList"))
                            {
                                // RecordList is kept as raw text here; the GetPayRecords branch
                                // splits it after the loop.
                                recordList = keyValue[1];
                            }
                            else if (keyValue[0].equals("Shuttle") || keyValue[0].equals("ShuttleService") || keyValue[0].equals("ShuttleSpecialNotice"))
                            {
                                //接駁不使用
                            }
                            else if (keyValue[0].equals("MTPInfoList"))
                            {
                                //不使用
                            }
                            else if (keyValue[0].equals("CarColor") || keyValue[0].equals("CarModel") || keyValue[0].equals("CarBrand") || keyValue[0].equals("Driver1PicURL") || keyValue[0].equals("CarPicURL") || keyValue[0].equals("License1PicURL"))
                            {
                                //不使用
                            }
                            else if (keyValue[0].equals("Amount"))
                            {
                                amount = keyValue[1];
                            }
                            else if (keyValue[0].equals("SubAct"))
                            {
                                subAct = keyValue[1];
                            }
                            else if (keyValue[0].equals("TPMerchantID"))
                            {
                                tpMerchantID = keyValue[1];
                            }
                            else if (keyValue[0].equals("AndroidMerchantPKey"))
                            {
                                androidMerchantPKey = keyValue[1];
                            }
                            else if (keyValue[0].equals("AppOSMerchantID"))
                            {
                                //AppOSMerchantID沒有使用
                            }
                            else if (keyValue[0].equals("PayConfirmNo"))
                            {
                                payConfirmNo = keyValue[1];
                            }

                        }
                    }
                }
                else
                {
                    break;
                }
            }

            // With an empty actKey, dispatch still runs through isEmptyActKey, but isBreak stays
            // false unless no packet set any Act, and then the payment-Act test fails anyway.
            boolean isEmptyActKey = actKey.equals("");
            isBreak = act.equals(actKey);

            if (isBreak || isEmptyActKey)
            {
                if(act.equals("TapPay") == true)
                {
                    if (subAct.equals("GetAndroidPayRequiredData") == true)
                    {
                        final String finalTeamNo = teamNo;
                        final String finalDriverNo = driverNo;
                        final String finalAndroidMerchantPKey = androidMerchantPKey;
                        final String finalAmount = amount;

                        // GetAndroidPayRequiredData starts the payment straight from the reply's
                        // own amount, without reading the statusText tag.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                launchWalletPayment(finalTeamNo, finalDriverNo, finalAndroidMerchantPKey, finalAmount);
                            }
                        });
                    }
                    else if (subAct.equals("AndroidPay_PayByPrime") == true)
                    {
                        // Result 0 with no reason becomes the success text before the details are
                        // added. Example: Result=0, Amount=150, CallNo=12, PayConfirmNo=P9 gives
                        // '付款成功。\n金額:150元\n隊編:12\n付款代碼:P9'.
                        if (resultCode.equals("0") == true && reason.equals("") == true)
                        {
                            reason = "付款成功。";
                        }

                        if (amount.equals("") == false)
                        {
                            reason = reason + "\n金額:" + (amount.endsWith("元") ? amount : amount + "元");
                        }

                        // The team line follows showFleet as on the other screens; the driver line
                        // is added whenever CallNo is non-empty.
                        if (teamNo.equals("") == false)
                        {
                            if (NetworkService.showFleet == 1)
                            {
                                reason = reason + "\n車隊:" + teamNo;
                            }
                        }

                        if (driverNo.equals("") == false)
                        {
                            reason = reason + "\n隊編:" + driverNo;
                        }

                        if (licenseNo.equals(""))
                        {
                        }
                        else
                        {
                            // The licence number goes in parentheses straight after whatever line
                            // came last, usually the driver number.
                            reason = reason + "(" + licenseNo + ")";
                        }

                        if (payConfirmNo.equals("") == false)
                        {
                            reason = reason + "\n付款代碼:" + payConfirmNo;
                        }

                        final String finalReason = reason;

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (statusText != null)
                                {

                                    // A local colour list shadows the field of the same name and
                                    // is reloaded from resources on each result.
                                    ColorStateList textColorSuccess;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    {
                                        textColorSuccess = getResources().getColorStateList(R.color.textScreenTitle, getTheme());
                                    }
                                    else
                                    {
                                        textColorSuccess = getResources().getColorStateList(R.color.textScreenTitle);
                                    }

                                    statusText.setTextColor(textColorSuccess);
                                    statusText.setText(finalReason);
                                    // The tag is cleared and the overlay disarmed, which ends the
                                    // payment flow until the next scan.
                                    statusText.setTag(null);

                                    paymentOverlay.setVisibility(View.INVISIBLE);
                                    paymentOverlay.setOnClickListener(null);
                                }
                            }
                        });
                    }
                    else if(subAct.equals("GetPayRecords") == true)
                    {
                        // Uses the same record format as JobList; records yielding no key-value
                        // pair are dropped, and an empty list shows a no-records notice instead of
                        // the list dialog.
                        List<Bundle> transactionList = new ArrayList<>();

                        if(recordList.equals("") == false)
                        {
                            String[] recordItems = recordList.split("\\*");
                            for(String callRecord : recordItems)
                            {
                                Bundle record = new Bundle();
                                String callFields = callRecord;

                                String[] recordListFields = callFields.split("\\|");

                                for(String fieldPair : recordListFields)
                                {
                                    String[] recordFields = fieldPair.split("\\`");

                                    if (recordFields.length >= 2)
                                    {
                                        record.putString(recordFields[0], recordFields[1]);
                                    }
                                }

                                if(record.keySet().size() > 0)
                                {
                                    transactionList.add(record);
                                }
                            }
                        }

                        if(transactionList.size() > 0)
                        {
                            // The adapter is built on the calling thread, and only the dialog is
                            // posted to the handler.
                            final TransactionListAdapter adapter = new TransactionListAdapter(context, transactionList);
                            handler.post(new Runnable(){
                                @Override
                                public void run()
                                {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                    alert.setTitle("交易記錄");
                                    alert.setAdapter(adapter, null);
                                    alert.setNegativeButton("關閉", null);
                                    alert.show();
                                }
                            });
                        }
                        else
                        {
                            handler.post(new Runnable(){
                                @Override
                                public void run()
                                {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                    alert.setTitle("通知");
                                    alert.setMessage("無任何交易記錄");
                                    alert.setNegativeButton("關閉", null);
                                    alert.show();
                                }
                            });
                        }

                    }
                    else if(subAct.equals("GetTPMerchantID") == true)
                    {
                        // A non-empty merchant ID lets payment proceed with the fare held in
                        // statusText's tag; if no tag is set, nothing happens.
                        if (tpMerchantID.equals("") == false)
                        {

                            Object statusTextData = statusText.getTag();
                            if(statusTextData != null && statusTextData instanceof String == true)
                            {
                                String content = String.valueOf(statusTextData);
                                String[] segments = content.split(";");

                                String contentSerialNo = segments[0];
                                String contentAmount = segments[1];
                                // Team and driver fall back to the reply's Fleet and CallNo when
                                // the tag has too few fields, and a trailing currency character is
                                // stripped, so '100元' reaches Google Pay as '100'.
                                String contentFleet = segments.length > 5 ? segments[5] : teamNo;
                                String contentDriverNo = segments.length > 6 ? segments[6] : driverNo;
                                contentAmount = contentAmount.endsWith("元") ? contentAmount.substring(0, contentAmount.length() - 1) : contentAmount;

                                final String finalContentAmount = contentAmount;
                                final String finalContentFleet = contentFleet;
                                final String finalContentDriverNo = contentDriverNo;

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        launchWalletPayment(finalContentFleet, finalContentDriverNo, "", finalContentAmount);
                                    }
                                });
                            }

                        }
                        else
                        {
                            // Without a merchant ID, a non-empty reason is shown and the pending
                            // fare cleared; with no reason, the fare stays pending and nothing is
                            // shown.
                            if (reason.equals("") == false)
                            {
                                String msg = reason;
                                showMessage(msg);

                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(statusText != null)
                                        {
                                            statusText.setText("");
                                            statusText.setTextColor(textColorNormal);
                                            statusText.setTag(null);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    // A matched packet whose Act is not the payment Act reports isBreak false.
                    isBreak = false;
                }
            }

            message.putBoolean("isBreak",isBreak);
        }
        catch(Exception ex)
        {
            // Any parse failure, such as a non-numeric Rows value, is logged and reported as
            // isBreak false.
            NetworkService.log("Ex",ex.getMessage());

            if(message.containsKey("isBreak") == true)
            {
                message.remove("isBreak");
            }
            isBreak = false;

            message.putBoolean("isBreak",isBreak);
        }

        return message;
    }

    /**
     * Success callback for the code-103 path, where this activity is passed to requestPrime;
     * forwards the prime to payByPrime.
     */
    @Override
    public void onPrimeReceived(String prime, TPDCardInfoDto cardInfo, TPDMerchantReferenceInfoDto merchantReferenceInfo)
    {
        payByPrime(prime);
    }

}
