/*
 * Screen for binding a card number, checking its point balance, scanning a fare code and spending
 * points against that fare. Every server call is a "%Act=MeNGoPay^SubAct=...$" string started with
 * RequestTask, and replies are handled in parseResponse, which decrypts them and branches on
 * SubAct (BindCard, RemoveCard, QueryBon, CutBon). The static NetworkService.meNGoCardNo is the
 * shared state: it decides which buttons and panels show, and each request carries it. A scan goes
 * from the scan button through the camera permission check and startQrScan to onActivityResult,
 * then handleScanResult and showOrderInfo. showOrderInfo stores fleet, callNo and orderId, which
 * the cut button needs before it sends CutBon.
 */
package com.zalvenor.calltaxi.activity;

import app.util.AesCipher;
import app.util.TagClickListener;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Set;

public class MenGoActivity extends BaseActivity {

    /**
     * The four colour lists are filled in onCreate from resources, using the theme-aware overload
     * on API 23 and later.
     */
    ColorStateList colorNormal = null;
    ColorStateList colorHint;
    ColorStateList colorEnabled;
    ColorStateList colorError;

    Button scanButton = null;
    Button bindButton = null;
    Button historyButton = null;

    TextView fleetText = null;
    TextView callNoText = null;
    TextView orderIdText = null;
    EditText amountEdit = null;
    EditText discountEdit = null;
    Button cutButton = null;
    TextView hintText = null;

    LinearLayout bonusLayout = null;
    LinearLayout orderLayout = null;
    LinearLayout cardLayout = null;
    TextView titleText = null;
    TextView cardNoText = null;
    TextView bonusText = null;
    ImageView unbindButton = null;

    /**
     * Highest point balance parsed from the last successful QueryBon reply; recalcDiscount uses it
     * as a cap. While it is still 0, any positive maxDiscount is reduced to a discount of 0.
     */
    double maxBonus = 0;
    /**
     * Raw Bonus text from the last QueryBon reply, shown as-is in bonusText.
     */
    String bonusPoints = "";

    /**
     * Passed to requestPermissions in startScanWithPermission; onRequestPermissionsResult reads
     * only the first result, which matches this single entry.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA
    };

    /**
     * Set by showOrderInfo and cleared by resetOrderView. The cut button refuses to send while
     * fleet or callNo is empty, and orderId is sent as JobID even when empty.
     */
    String fleet = "", callNo = "", orderId = "";

    /**
     * The bind-card dialog currently on screen, or null; it is dismissed and nulled before a new
     * one opens and when either of its buttons is pressed.
     */
    AlertDialog dialog = null;
    /**
     * Per-transaction cap on points spent, parsed from NetworkService.meNGoMaxCutBon in onCreate;
     * it stays 0.0 when that text does not parse.
     */
    double maxDiscount = 0.0;

    /**
     * Hides the balance panel first, so it stays hidden when no card is bound; otherwise clears
     * any scanned order and asks for the balance, and the QueryBon reply branch shows the panel
     * again.
     */
    private void queryBonus(){
        bonusLayout.setVisibility(View.GONE);
        if(NetworkService.meNGoCardNo.equals("")){
            return;
        }
        resetOrderView();
        bonusText.setText("");

        // Request format used throughout: key=value pairs joined by '^', opened by "%" and closed
        // by "$".
        String requestData = "%Act=MeNGoPay^SubAct=QueryBon^CardNo="+NetworkService.meNGoCardNo+"$" ;
        new RequestTask(context, requestData, "請稍後" , "點數查詢中...").start();
    }

    /**
     * Must run on the UI thread, which is why parseResponse posts it through handler. The bind and
     * history buttons use INVISIBLE rather than GONE so they keep their layout space when hidden.
     */
    private void refreshCardStatus(){
        cardNoText.setText("卡片號碼  "+NetworkService.meNGoCardNo);
        if(!NetworkService.meNGoCardNo.equals("")){
            cardLayout.setVisibility(View.VISIBLE);
            historyButton.setVisibility(View.VISIBLE);
            bindButton.setVisibility(View.INVISIBLE);
        }else{
            bonusLayout.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            historyButton.setVisibility(View.INVISIBLE);
            bindButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes fleet, member number, amount and order id, in that order. The two reset calls come
     * first because resetOrderView clears the fields this method sets at the end; queryBonus also
     * fetches a fresh balance for the new order. Setting amountEdit fires the TextWatcher, so
     * recalcDiscount then overwrites the discount prefilled here with the capped value.
     */
    private void showOrderInfo(String fl, String cn, String am, String oi){
        resetOrderView();
        queryBonus();

        orderLayout.setVisibility(View.VISIBLE);
        fleetText.setText("車隊  "+fl);
        callNoText.setText("隊員編號  "+cn);
        // The order id row stays hidden while its text is still filled in.
        orderIdText.setVisibility(View.GONE);
        orderIdText.setText("訂單編號  "+oi);
        NetworkService.log("OrderID", oi);
        discountEdit.setEnabled(false);
        discountEdit.setText(String.valueOf(maxDiscount));

        // An empty amount, from a URL code without Amount, leaves the field editable and empty, so
        // the user must type the fare; a scanned amount locks the field.
        if(am.equals("")){
            amountEdit.setEnabled(true);
        } else {
            amountEdit.setEnabled(false);
            amountEdit.setText(am);
        }

        fleet = fl;
        callNo = cn;
        orderId = oi;
    }

    /**
     * Views may only be touched on the UI thread, so a call from another thread reposts itself
     * through handler and returns; the clearing then happens later.
     */
    private void resetOrderView(){
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            orderLayout.setVisibility(View.GONE);
            fleetText.setText("");
            callNoText.setText("");
            orderIdText.setText("");
            // Clearing the amount fires the TextWatcher, which disables the cut button and writes
            // an amount prompt into hintText; the next hint line wipes that prompt again.
            amountEdit.setText("");
            discountEdit.setText("");
            hintText.setText("");
            fleet = "";
            callNo = "";
            orderId = "";
        }else{
            handler.post(new Runnable() {
                public void run() {
        resetOrderView();
                }
            });
        }

    }

    /**
     * Accepts two code formats. The semicolon form needs an integer amount above zero plus fleet
     * and member fields: "A1;250;;X;;12;345" gives fleet "12", member "345", amount "250", order
     * "A1". Java's split drops trailing empty fields, so "A1;250;;X;;12;" yields only six parts,
     * an empty member number and the rescan toast.
     */
    private void handleScanResult(String qrText) {

        try {
            String[] vals = qrText.split(";");	//  訂單編號;支付車資;;繳費識別碼;;車隊;隊員編號
            if(vals.length > 4){
                String orderId = vals[0];
                String amount = vals[1];
                String tag4 = vals[3];

                // 其中所列欄位皆不得為空值
                if(orderId.length() > 0 && Integer.parseInt(amount) > 0){
                    String fl = "";
                    String cn = "";
                    String am = amount;
                    if(vals.length > 5){
                        fl = vals[5];
                    }
                    if(vals.length > 6){
                        cn = vals[6];
                    }

                    if(fl.equals("") || cn.equals("") || am.equals("") || orderId.equals("")){
                        Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                    }else{
                        showOrderInfo(fl, cn, am, orderId);
                    }
                }else{
                    Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                }
            }else if(qrText.startsWith("http://") || qrText.startsWith("https://")) {

                Uri uri = Uri.parse(qrText);
                Set<String> paramKeys = uri.getQueryParameterNames();
                // "Fleet", "CallNo", "Amount", "OrderID"

                if(paramKeys.contains("Fleet") && paramKeys.contains("CallNo")){

                    String fl = uri.getQueryParameter("Fleet");
                    String cn = uri.getQueryParameter("CallNo");
                    String am = "";
                    String oi = "";	// 訂單編號為選項
                    if(paramKeys.contains("Amount")){
                        am = uri.getQueryParameter("Amount");
                    }
                    if(paramKeys.contains("OrderID")) {
                        oi = uri.getQueryParameter("OrderID");
                    }

                    if(fl.equals("") || cn.equals("")){
                        Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                    }else{
                        showOrderInfo(fl, cn, am, oi);
                    }

                }else{
                    Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex){
            NetworkService.log("Exception", ex.toString());
            Toast.makeText(context, "無法辨識,請重新掃描", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Discount is the smallest of maxDiscount, maxBonus and the typed amount, cut to an int. With
     * maxDiscount 50, maxBonus 30 and amount 120, the discount is 30 and the hint shows 90 to pay
     * in cash; with amount 20 the discount is 20 and the cash is 0. An empty or unparsable amount
     * disables the cut button.
     */
    private void recalcDiscount(){
        String amount = amountEdit.getText().toString();

        if(amount.equals("")){
            cutButton.setEnabled(false);
            discountEdit.setText("0");
            hintText.setText("請輸入金額");
            return;
        }

        try{
            // The hint colour is set before parsing, so both the cash line and the format error
            // appear in colorError.
            hintText.setTextColor(colorError);

            double a = Double.parseDouble(amount);
            double b = maxDiscount;
            if(maxBonus < b){
                b = maxBonus;
            }
            if(a < b){
                b = a;
            }
            int b2 = (int)b;
            discountEdit.setText(String.valueOf( b2 ));

            hintText.setText("折抵後再支付現金 " + (int)(a-b) +" 元");
            cutButton.setEnabled(true);
        }catch(Exception ex){
            NetworkService.log("Exception", ex.toString());
            hintText.setText("金額格式有誤");
            if(amount.equals("")){
                hintText.setText("請輸入金額");
            }
            cutButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mengo);
        initActivity();

        Resources.Theme theme = this.getTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorNormal = getResources().getColorStateList(R.color.purple_500, theme);
            colorHint = getResources().getColorStateList(R.color.design_box_stroke_color, theme);
            colorEnabled = getResources().getColorStateList(R.color.link_blue, theme);
            colorError = getResources().getColorStateList(R.color.red, theme);
        }else{
            colorNormal = getResources().getColorStateList(R.color.purple_500);
            colorHint = getResources().getColorStateList(R.color.design_box_stroke_color);
            colorEnabled = getResources().getColorStateList(R.color.link_blue);
            colorError = getResources().getColorStateList(R.color.red);
        }

        // A missing or bad value leaves maxDiscount at 0.0, so every later discount works out to
        // 0.
        try{
            maxDiscount = Double.parseDouble(NetworkService.meNGoMaxCutBon);
        }catch(Exception ex){

        }

        // 0 - load UI ---------------------------------------------------

        scanButton = (Button)findViewById(R.id.buttonOpenScan);
        bindButton = (Button)findViewById(R.id.buttonBindCard);
        historyButton = (Button)findViewById(R.id.buttonHistory);

        cardLayout = (LinearLayout)findViewById(R.id.layoutCardStatus);
        titleText = (TextView)findViewById(R.id.MengoTitle);
        cardNoText = (TextView)findViewById(R.id.MengoCardNo);
        bonusText = (TextView)findViewById(R.id.MengoBonus);
        unbindButton = (ImageView)findViewById(R.id.buttonUnbindCard);

        bonusLayout = (LinearLayout)findViewById(R.id.layoutBonus);
        orderLayout = (LinearLayout)findViewById(R.id.layoutOrderInfo);

        fleetText = (TextView)findViewById(R.id.fleetNumber);
        callNoText = (TextView)findViewById(R.id.membersNumber);
        orderIdText = (TextView)findViewById(R.id.orderNumber);

        amountEdit = (EditText)findViewById(R.id.editAmount);
        discountEdit = (EditText)findViewById(R.id.editDiscount);
        cutButton = (Button)findViewById(R.id.buttonCut);
        hintText = (TextView)findViewById(R.id.hint0);

        // 1 - register event ------------------------------------------------------

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning needs a bound card because the fare is paid with that card's points. On
                // API 23 and later the camera permission is checked at runtime; below that, the
                // order view is reset and the scanner opens at once.
                if(NetworkService.meNGoCardNo.equals("")){
                    showMessage("請先進行綁卡。");
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startScanWithPermission();
                }
                else {
                    resetOrderView();
                   startQrScan();	// 開啟條碼掃描器
                }
            }
        });

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBindCardDialog();
            }
        });

        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On confirm this sends RemoveCard for the current card; the card number is
                // cleared only when the reply reports Result 0.
                showConfirmDialog(R.drawable.ks_alert, "確定解除卡片綁定?", "", "確定", "取消", new TagClickListener() {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);

                        String response = "%Act=MeNGoPay^SubAct=RemoveCard^CardNo=" + NetworkService.meNGoCardNo + "$";
                        new RequestTask(context, response, "請稍後", "執行中...").start();
                    }
                }, null);
            }
        });

        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are read as text and sent as typed; the checks below only decide
                // whether the request goes out.
                String amount = amountEdit.getText().toString();
                String cutBon = discountEdit.getText().toString();
                // 需有車隊與隊員編號
                if(fleet.equals("") || callNo.equals("")){
                    return;
                }

                // 不允許超過金額
                try{
                    double a = Double.parseDouble(amount);
                    double b = Double.parseDouble(cutBon);
                    if(a < b){
                        return;
                    }
                } catch(Exception ex){

                }

                // orderId goes out as JobID; the CutBon reply branch either closes the screen or
                // resets the order.
                String requestData = "%Act=MeNGoPay^SubAct=CutBon^CardNo="+NetworkService.meNGoCardNo+
                    "^Amount="+amount+
                    "^CutBon="+cutBon+
                    "^JobID="+orderId+
                    "^Fleet="+fleet+
                    "^CallNo="+callNo+
                    "$" ;

                new RequestTask(context, requestData, "請稍後" , "點數折抵中...").start();

            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 交易紀錄查詢
                //  %Act=MeNGoPay^SubAct=GetPayRecords$
                Bundle bundleData = new Bundle();
                bundleData.putString("Act", "MeNGoPay");
                bundleData.putString("SubAct", "GetPayRecords");

                Intent intent = new Intent();
                intent.setClass(context, HistoryPayActivity.class);
                intent.putExtras(bundleData);
                openActivity(intent, activityRequestCode);
                finish();
            }
        });

        // Every change to the amount, including setText calls from showOrderInfo and
        // resetOrderView, reruns recalcDiscount, which keeps the discount, the hint and the cut
        // button in step.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // 金額變更事件
                recalcDiscount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });


        // Card status is drawn first so the buttons match the stored card; the balance query then
        // returns at once when no card is bound.
        refreshCardStatus();
        queryBonus();      // 查詢目前點數

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Bundle parseResponse(String allRead, String actKey, String subActKey, boolean silAct) {

        String act = "", subAct = "";

        NetworkService.log("ActKey", actKey);
        closeWaitDialog(subActKey);

        Bundle isBreakBundle = new Bundle();
        try{
            List<Bundle> jobBundleList = new ArrayList<Bundle>();

            String readCode = "";
            String result = "";
            String jobCount = "";
            String reason = "";

            String cardNo = "";
            String bonus = "";


            String[] lines = allRead.split(recordSeparator);

            for (String line : lines) {

                // Checked before each record, so once a record has set Act to a non-empty actKey
                // the rest are not read.
                if(!actKey.equals("") && act.equals(actKey)) {
                    break;
                }
                // replaceAll treats startMarker as a regular expression, not plain text.
                line = line.replaceAll(startMarker, "");
                String rawData = AesCipher.decrypt(line, null);
                NetworkService.log("Read", rawData);


                String[] pairs = rawData.split("\\^");
                for(int i = 0; i < pairs.length; i++) {

                    // Splits at the first '=' only, so "Reason=a=b" gives key Reason and value
                    // "a=b"; parts with no '=' are skipped.
                    int f = pairs[i].indexOf("=");
                    if(f==-1){
                        continue;
                    }
                    String[] dataPair = { pairs[i].substring(0,f), pairs[i].substring(f+1) };

                    // Only Act, Result, Reason, Rows, JobList, SubAct, CardNo and Bonus are kept;
                    // each listed key that hits continue, and any unlisted key, is dropped.
                    if (dataPair[0].equals("Act")) {
                        act = dataPair[1];
                    } else if (dataPair[0].equals("Result")) {
                        result = dataPair[1];
                    } else if (dataPair[0].equals("Reason")) {
                        reason = dataPair[1];
                    } else if (dataPair[0].equals("Fleet")) {
                        continue;
                    } else if (dataPair[0].equals("CallNo")) {
                        continue;
                    } else if (dataPair[0].equals("VehicleID")) {
                        continue;
                    } else if (dataPair[0].equals("JobID")) {
                        continue;
                    } else if (dataPair[0].equals("IsReserve")) {
                        continue;
                    } else if (dataPair[0].equals("Rows")) {
                        jobCount = dataPair[1];
                    } else if (dataPair[0].equals("AppointDT")) {
                        continue;
                    } else if (dataPair[0].equals("RspExpectMins")) {
                        continue;
                    } else if (dataPair[0].equals("PnrName")) {
                        continue;
                    } else if (dataPair[0].equals("PnrTitle")) {
                        continue;
                    } else if (dataPair[0].equals("PnrCompany")) {
                        continue;
                    } else if (dataPair[0].equals("Email")) {
                        continue;
                    } else if (dataPair[0].equals("JobList")) {
                        // Rows must have come earlier in the record: an empty jobCount makes
                        // parseInt throw, which sends control to the outer catch with isBreak
                        // false. Jobs are separated by '*', fields by '|' and names from values by
                        // '`', so "A`1|B`2*A`3" gives two bundles, {A=1,B=2} and {A=3}.
                        if (0 < Integer.parseInt(jobCount)) {

                            String jobList = dataPair[1];
                            String[] jobLines = jobList.split("\\*");

                            for (String jobLine : jobLines) {
                                Bundle jobBundle = new Bundle();
                                String[] jobArrays = jobLine.split("\\|");

                                for (String jobArray : jobArrays) {

                                    String[] jobValue = jobArray.split("\\`");
                                    if(jobValue.length < 2){
                                        continue;
                                    }
                                    jobBundle.putString(jobValue[0], jobValue[1]);

                                }
                                jobBundleList.add(jobBundle);
                            }

                        }
                    } else if (dataPair[0].equals("BlackList")) {
                        continue;
                    } else if (dataPair[0].equals("RecordList")) {
                        continue;
                    } else if (dataPair[0].equals("Shuttle")) {
                        continue;
                    } else if (dataPair[0].equals("ShuttleService")) {
                        continue;
                    } else if (dataPair[0].equals("ShuttleSpecialNotice")) {
                        continue;
                    } else if (dataPair[0].equals("MTPInfoList")) {
                        continue;
                    } else if (dataPair[0].equals("CarColor")) {
                        continue;
                    } else if (dataPair[0].equals("CarModel")) {
                        continue;
                    } else if (dataPair[0].equals("CarBrand")) {
                        continue;
                    } else if (dataPair[0].equals("Driver1PicURL")) {
                        continue;
                    } else if (dataPair[0].equals("CarPicURL")) {
                        continue;
                    } else if (dataPair[0].equals("License1PicURL")) {
                        continue;
                    } else if (dataPair[0].equals("Amount")) {
                        continue;
                    } else if (dataPair[0].equals("SubAct")) {
                        subAct = dataPair[1];
                    } else if (dataPair[0].equals("TPMerchantID")) {
                        continue;
                    } else if (dataPair[0].equals("AndroidMerchantPKey")) {
                        continue;
                    } else if (dataPair[0].equals("AppOSMerchantID")) {
                        continue;
                    } else if (dataPair[0].equals("PayConfirmNo")) {
                        continue;
                    } else if (dataPair[0].equals("EmployeeID")) {
                        continue;
                    } else if (dataPair[0].equals("EmployeeName")) {
                        continue;
                    } else if (dataPair[0].equals("EmployeeStatus")) {
                        continue;
                    } else if (dataPair[0].equals("CompanyTaxIDNumber")) {
                        continue;
                    } else if (dataPair[0].equals("DepartmentName")) {
                        continue;
                    } else if (dataPair[0].equals("CardNo")) {
                        cardNo = dataPair[1];
                    } else if (dataPair[0].equals("Bonus")) {
                        bonus = dataPair[1];
                    }
                }
            }

            // An empty actKey means any Act is accepted, without matching.
            boolean skipParam = actKey.equals("");
            boolean isBreak = act.equals(actKey);

            if ( isBreak || skipParam) {

                if(act.equals("MeNGoPay")){

                    // Result "0" means success in each branch; a non-empty Reason replaces the
                    // default success text.
                    if(subAct.equals("BindCard")){
                        // Result
                        if (result.equals("0")) {
                            String needTell = reason.equals("") ? "綁定成功。" : reason;
                            // The returned CardNo becomes the shared card number before the UI
                            // update, so refreshCardStatus and the queryBonus started from the
                            // dialog's OK button both see it.
                            NetworkService.meNGoCardNo = cardNo;
                            final String text = needTell;
                            handler.post(new Runnable() {
                                public void run() {
                                    showConfirmDialog(R.drawable.ok, "", text, "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            super.onClick(view);
                                            queryBonus();
                                        }
                                    });
                                    refreshCardStatus();
                                }
                            });

                        } else {
                            showMessage(reason);
                        }
                    }else if(subAct.equals("RemoveCard")){
                        // Result
                        if (result.equals("0")) {
                            String needTell = reason.equals("") ? "解除綁定成功。" : reason;
                            final String text = needTell;

                            showMessage(R.drawable.ok, text);
                            handler.post(new Runnable() {
                                public void run() {
                                // The card is cleared on the UI thread right before
                                // refreshCardStatus, which then hides the card and balance panels
                                // and shows the bind button.
                                NetworkService.meNGoCardNo = "";
                                refreshCardStatus();
                                }
                            });

                        } else {
                            showMessage(reason);
                        }
                    }else if(subAct.equals("QueryBon")){
                        // Result
                        if (result.equals("0")) {
                            // Runs on the UI thread. The discount is preset to maxDiscount,
                            // lowered to the balance when that is smaller, and then to the min of
                            // amount, balance and maxDiscount; recalcDiscount at the end
                            // overwrites all of this. With maxDiscount 50, Bonus "30" and amount
                            // "120", the values pass through 50, 30 and 30 and end at 30, with 90
                            // to pay in cash.
                            final String text = bonus;
                            handler.post(new Runnable() {
                                public void run() {
                                    bonusPoints = text;
                                    bonusText.setText( "剩餘點數  " + bonusPoints );

                                    discountEdit.setText( String.valueOf((int)maxDiscount) );
                                    try{
                                        double a = Double.parseDouble(bonusPoints);
                                        // maxBonus changes only when Bonus parses; otherwise the
                                        // old cap stays.
                                        maxBonus = a;
                                        if(a < maxDiscount){
                                            discountEdit.setText( bonusPoints );
                                        }

                                    } catch(Exception ex){

                                    }
                                    bonusLayout.setVisibility(View.VISIBLE);
                                    // This enable does not last when the amount is empty, because
                                    // recalcDiscount then disables the button again.
                                    cutButton.setEnabled(true);

                                    // 檢驗金額
                                    String amount = amountEdit.getText().toString();
                                    if(!amount.equals("")){

                                        try{
                                            double a = Double.parseDouble(amount);
                                            double b = Double.parseDouble(bonusPoints);
                                            if(a > b){
                                                a = b;
                                            }
                                            if(a >= maxDiscount){
                                                a = maxDiscount;
                                            }

                                            discountEdit.setText( String.valueOf((int)a) );

                                        } catch(Exception ex){

                                        }
                                    }

                                    recalcDiscount();
                                }
                            });

                        } else {
                            showMessage(reason);
                        }
                    }else if(subAct.equals("CutBon")){
                        // Result
                        if (result.equals("0")) {
                            String needTell = reason.equals("") ? "折抵成功。" : reason ;
                            final String text = needTell;


                            // On success the dialog's OK button closes the screen; on failure the
                            // scanned order is cleared, so a new scan is needed before trying
                            // again.
                            handler.post(new Runnable() {
                                public void run() {
                                    showConfirmDialog(R.drawable.ok, "", text, "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            super.onClick(view);
                                            finish();
                                        }
                                    });
                                }
                            });

                        } else {
                            resetOrderView();
                            showMessage(reason);
                        }

                    }

                } else {
                    // A matching Act other than MeNGoPay is reported with isBreak false.
                    isBreak = false;
                }
            }

            isBreakBundle.putBoolean("isBreak", isBreak);
        }catch(Exception ex){
            NetworkService.log("Ex", ex.getMessage());
            // Makes sure the bundle ends up holding false after a failure partway through.
            if(isBreakBundle.containsKey("isBreak")){
                isBreakBundle.remove("isBreak");
            }
            isBreakBundle.putBoolean("isBreak", false);
        }
        return isBreakBundle;
    }

    /**
     * Only a successful return from the scanner is used, read from the "QRScanResult" extra.
     * Errors here, such as a null data intent, are swallowed, and super is still called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
        if(requestCode == qrScanRequestCode) {
            if(resultCode == RESULT_OK) {
                String qrText = data.getStringExtra("QRScanResult");
                handleScanResult(qrText);
            }
        }
        }catch(Exception ex){

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the bind dialog from view_card_bind each time it opens. The local bindButton shadows
     * the field of the same name; only the dialog's own button gets its listener here. The
     * BindCard reply branch stores the card and refreshes the screen.
     */
    public void showBindCardDialog(){

        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View bindDialogView = inflater.inflate(R.layout.view_card_bind, null);
        EditText bindEdit = (EditText)bindDialogView.findViewById(R.id.editBindCardNo);
        EditText ident = (EditText)bindDialogView.findViewById(R.id.editIdent);
        Button bindButton = (Button)bindDialogView.findViewById(R.id.buttonBind);
        Button cancelButton = (Button)bindDialogView.findViewById(R.id.buttonCancel);

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog closes before validation, so a missing field shows a message and the
                // user must reopen the dialog.
                if(dialog != null){
                    dialog.dismiss();
                    dialog = null;
                }
                String cardNo = bindEdit.getText().toString();
                String id = ident.getText().toString();
                String bindText = "";
                if(cardNo.length() == 0){
                    bindText = bindText + "請輸入";
                    bindText = bindText + "卡片號碼";
                }
                if(id.length() == 0){
                    // The first missing field gets the prompt prefix and the second is added after
                    // a comma: both empty gives "請輸入卡片號碼,身分證號", and only the ID missing gives
                    // "請輸入身分證號".
                    bindText = bindText + (bindText.equals("") ? "請輸入" : ",");
                    bindText = bindText + "身分證號";
                }


                if(bindText.equals("")){
                    // 綁定卡號 BindCard
                    //    說明： 卡證綁定帳戶號碼
                    //    輸入： 卡證號碼
                    //    備註： 輸入時請固定為英文大寫。
                    String request = "%Act=MeNGoPay^SubAct=BindCard^CardNo="+cardNo.toUpperCase()+"^Ident="+id.toUpperCase()+"$";
                    new RequestTask(context, request, "請稍後", "卡片綁定中。").start();
                }else{
                    showMessage(bindText);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null){
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        builder.setView(bindDialogView);

        // builder.show() creates and shows the dialog in one step; the reference is kept so the
        // buttons and the next call can dismiss it.
        dialog = builder.show();
    }
    @Override
    public void onRequestPermissionsResult(int RC, String[] per, int[] PResult) {
        super.onRequestPermissionsResult(RC, per, PResult);
        if (PResult.length > 0) {

            if(PResult[0] == PackageManager.PERMISSION_GRANTED){
                if (RC == cameraRequestCode) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                        startQrScan();
                    }
                }
            }else if(PResult[0] == PackageManager.PERMISSION_DENIED){
                onPermissionDenied();
            }
        }
    }

    /**
     * If the permission is already granted the scanner opens at once; otherwise the scan continues
     * from onRequestPermissionsResult after the user answers.
     */
    private void startScanWithPermission(){
        // 檢查是否擁有權限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
           startQrScan();
        } else {
            // 若尚未能權限則向使用者進行授權
            ActivityCompat.requestPermissions(this, permissions, cameraRequestCode);
        }
    }

}
