/*
 * Builds the settings screen where the user picks a default car type, services, payment method,
 * fleet and calendar mode, and saves these to the "SystemSetup" shared preferences. onCreate runs
 * initViews, loadCarTypeImages, hideFooterContainer and filterSelectedServices in that order.
 * initViews reads the saved values, loadCarTypeImages uses the saved car type to set
 * selectedCarType, and filterSelectedServices then trims the restored service text to what that
 * car type offers. The choices come from static lists on NetworkService, mostly backtick-separated
 * records, and multi-choice fields are kept as ";"-joined text in their views. The save button
 * reads those views back, filters them again, commits the preferences and broadcasts the chosen
 * calendar mode.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.CheckableItemAdapter;

import app.util.CarTypeRow;
import app.util.ClickFeedbackTask;
import app.util.ByteBuilder;
import app.util.FleetInfo;
import app.util.ItemViewHolder;
import app.util.SelectableItem;
import app.util.TagClickListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.Wallet;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements the connection-failure listener so the activity can be passed to enableAutoManage
 * when the wallet client is built in initViews.
 */
public class SystemSetupActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    RadioButton rdbFullCalendar = null;
    RadioButton rdbSimpleCalendar = null;

    TextView txtMTPCarType = null;
    TextView txtMTPDefaultFleet = null;
    TextView txtMTPHiddenCarType = null;
    TextView txtRateInfo = null;
    TextView txtMTPService = null;
    TextView txtMTPServiceText = null;
    Button btnMTPService = null;
    LinearLayout llCarType = null;
    LinearLayout llHide = null;
    EditText etPassword = null;
    Button btnSetup = null;
    /**
     * Payment method names parsed from NetworkService.paymentMethod, with no duplicates. The
     * picker and the save filter accept only names in this list, and "Android Pay" is removed from
     * it when the wallet checks fail.
     */
    List<String> paymentMethodTypes = new ArrayList<>();
    TextView txtMTPPaymentMethod = null;
    LinearLayout llMTPPaymentMethod = null;
    Button btnMTPPaymentMethod = null;
    /**
     * Display strings for the fleet picker: the fleet name, plus fleetSeparator and a phone prefix
     * when there is more than one fleet. Duplicates are skipped.
     */
    List<String> selectedFleetNames = new ArrayList<>();
    LinearLayout llDefaultFeet = null;
    Button btnMTPDefaultFleet = null;
    private GoogleApiClient apiClient = null;
    LinearLayout llScrollCarType = null;
    LinearLayout llMTPService = null;
    /**
     * Values read from preferences in initViews. loadCarTypeImages later uses savedCarType to
     * restore the car type selection.
     */
    String savedCarType = "";
    String savedService = "";
    String savedPaymentMethod = "";
    String savedDefaultFleet = "";
    /**
     * Rows of up to three car images each. The save handler scans them for the selected cell.
     */
    List<CarTypeRow> carTypeRowList = new ArrayList<>();
    /**
     * Car type whose services filterSelectedServices and the service dialog offer. When it is
     * empty or matches no record, filterSelectedServices falls back to all services and the
     * service dialog offers nothing.
     */
    public String selectedCarType = "";
    LinearLayout llFooter = null;
    /**
     * selectCarType collects its selected names. filterSelectedServices clears this list on every
     * call.
     */
    List<CarTypeRow> serviceRowList = new ArrayList<>();

    /**
     * Binds the views and their click handlers, builds the payment and fleet choices from
     * NetworkService, then restores the saved preferences into them. The choices must exist first,
     * because restoring filters the saved values against them.
     */
    private void initViews() {
        // 繫結控制項
        rdbFullCalendar = findViewById(R.id.rdb_mtp_fullscreen);
        rdbSimpleCalendar = findViewById(R.id.rdb_mtp_simplecalendar);

        boolean isFullScreen = isFullScreenMode();

        // The two radio buttons are set opposite to each other, so exactly one reflects the
        // current calendar mode.
        rdbFullCalendar.setChecked(isFullScreen);
        rdbSimpleCalendar.setChecked(!isFullScreen);

        txtMTPCarType = findViewById(R.id.txt_mtp_cartype);
        txtMTPPaymentMethod = findViewById(R.id.txt_mtp_paymentby);
        txtMTPDefaultFleet = findViewById(R.id.txt_mtp_defaultfleet);
        txtMTPHiddenCarType = findViewById(R.id.txt_mtp_hidden_cartype);
        txtMTPService = findViewById(R.id.txt_mtp_service);
        txtMTPServiceText = findViewById(R.id.txt_mtp_service_text);
        btnMTPService = findViewById(R.id.btn_mtp_service);
        llCarType = findViewById(R.id.mtp_ll_cartype);
        llHide = findViewById(R.id.mtp_ll_hidden_cartype);
        llHide.setVisibility(View.GONE);
        etPassword = findViewById(R.id.mtp_et_password);
        btnSetup = findViewById(R.id.btn_mtp_setup);

        btnMTPService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers only the services listed for selectedCarType. Each service already
                // present in the ";"-separated service text starts checked.
                List<SelectableItem> list = new ArrayList<>();
                if (! selectedCarType.equals("")) {
                    for (String item : (List<String>) NetworkService.carTypeList) {
                        // Car type records are backtick-separated with the name first. Field 7
                        // holds the comma-separated service names.
                        String[] values = item.split("\\`");
                        if (values[0].equals(selectedCarType)) {
                            // values[7]: 服務
                            String[] services = values[7].split("\\,");
                            for (String str : services) {
                                // Leading or doubled commas give empty pieces, which are not
                                // offered.
                                if (! str.equals("")) {
                                    String curService = str;
                                    boolean isSelected = false;
                                    String[] arr = txtMTPServiceText.getText().toString().split(";");
                                    for (String s : arr) {
                                        if (curService.equals(s)) {
                                            isSelected = true;
                                            break;
                                        }
                                    }
                                    SelectableItem selectableItem = new SelectableItem(curService);
                                    selectableItem.setSelected(isSelected);
                                    list.add(selectableItem);
                                }
                            }
                        }
                    }
                }
                // When no car type is selected, or the selected one lists no services, there is
                // nothing to pick, so a toast replaces the dialog.
                if (list.size() == 0) {
                    Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog works on list directly, so checks toggled by clicks are read back on
                // OK. Cancel leaves the service text unchanged.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                View listLayout = inflater.inflate(R.layout.list_layout, null);
                ListView listView = listLayout.findViewById(R.id.lv_listview);

                dialogBuilder.setView(listLayout);
                dialogBuilder.setTitle("請選擇服務類型");

                CheckableItemAdapter adapter = new CheckableItemAdapter(context, list);
                listView.setAdapter(adapter);
                listView.setBackgroundColor(Color.WHITE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Toggles the item's model and its checkbox together, based on the model's
                        // state, so the value read on OK matches what the user sees.
                        ItemViewHolder holder = (ItemViewHolder) view.getTag();
                        CheckBox checkBox = holder.getCheckBox();
                        SelectableItem selectableItem = (SelectableItem) checkBox.getTag();
                        boolean isChecked = ! selectableItem.isSelected();
                        checkBox.setChecked(isChecked);
                        selectableItem.setSelected(isChecked);
                    }
                });
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Joins checked names with ";" and then drops the trailing one. For
                        // example, checking A and C builds "A;C;" and trims it to "A;C".
                        // Confirming with nothing checked gives "", which clears the service text.
                        String s = "";
                        for (SelectableItem item : list) {
                            String content = item.getText().trim();
                            if (item.isSelected() && !content.equals("")) {
                                s += item.getText() + ";";
                            }
                        }
                        if (s.endsWith(";")) {
                            s = s.substring(0, s.length() - 1);
                        }
                        txtMTPServiceText.setText(s);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.show();
            }
        });

        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ClickFeedbackTask(v).start();

                // Every value below goes into this one editor and is written by the single commit
                // further down.
                SharedPreferences.Editor spma = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE).edit();
                String ct = "";
                // Within each row only the first selected of the three cells counts. Because break
                // leaves only the inner loop, a selected cell in a later row overrides one in an
                // earlier row.
                for (CarTypeRow carTypeRow : carTypeRowList) {
                    for (int a = 0; a < 3; a++) {
                        LinearLayout item = carTypeRow.cells.get(a);
                        Object selectedAObj = item.getTag();
                        if (selectedAObj != null) {
                            boolean isSelected = (Boolean) selectedAObj;
                            if (isSelected) {
                                ct = carTypeRow.names[a];
                                break;
                            }
                        }
                    }
                }
                // Maps the chosen cell name back to a carPictureMap key: the first key whose value
                // starts with that name is stored instead. With no match the cell name itself is
                // stored, and an empty name stays empty.
                for (String key : (Set<String>) NetworkService.carPictureMap.keySet()) {
                    String value = (String) NetworkService.carPictureMap.get(key);
                    if (! ct.equals("") && value.startsWith(ct)) {
                        ct = key;
                        break;
                    }
                }
                spma.putString("CarType", ct);
                spma.putString("Service", txtMTPServiceText.getText().toString());

                // 儲存月曆模式
                boolean isFullScreen = rdbFullCalendar.isChecked();
                // Stored as a boolean that is true when the full-calendar radio button is checked.
                spma.putBoolean("ScreenMode", rdbFullCalendar.isChecked());
                String paymentMethod = "";
                String curPaymentMethod = btnMTPPaymentMethod.getText().toString();
                // Keeps only names still in paymentMethodTypes, in the order shown. For example,
                // "A;B;C" with types [A, C] is saved as "A;C". Android Pay is dropped here if the
                // wallet check removed it, even when the button text still contains it.
                for (String s : curPaymentMethod.split(";")) {
                    // 若輸入的叫車付款方式能找到對應的資料的話, 才給儲存
                    if (!s.equals("") && paymentMethodTypes.contains(s)) {
                        if (! paymentMethod.equals("")) {
                            paymentMethod += ";";
                        }
                        paymentMethod += s;
                    }
                }
                spma.putString("PaymentMethod", paymentMethod);

                // 儲存預設車隊，可能會攜帶編號
                String defaultFleet = btnMTPDefaultFleet.getText().toString();
                // Only the part before the first separator is stored. initViews later matches it
                // as an exact entry or as a name-plus-separator prefix.
                if (defaultFleet.indexOf(fleetSeparator) != -1) {
                    defaultFleet = defaultFleet.substring(0, defaultFleet.indexOf(fleetSeparator));
                }
                // An empty fleet leaves any previously stored DefaultFleet untouched instead of
                // overwriting it.
                if (! defaultFleet.equals("")) {
                    spma.putString("DefaultFleet", defaultFleet);
                }

                // commit writes synchronously, so the preferences are stored before the broadcast
                // below is sent.
                spma.commit();

                // 更新系統設定
                if (isFullScreen) {
                    // Exactly one of the two actions is broadcast per save, matching the
                    // ScreenMode value just stored.
                    Intent intent = new Intent();
                    intent.setAction(actionFullScreen);
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(actionSimpleCalendar);
                    sendBroadcast(intent);
                }

                // 通知儲存成功
                showMessage(R.drawable.ic_success, "儲存成功", "", new TagClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity closes only when the success message is clicked.
                        super.onClick(v);
                        finish();
                    }
                });
            }
        });

        txtRateInfo = findViewById(R.id.txt_mtp_rate);
        txtRateInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each car type record that has a non-empty description in field 9, builds the
                // name, the description and a blank line. Records with fewer than ten fields are
                // skipped.
                String txt = "";
                for (String s : (List<String>) NetworkService.carTypeList) {
                    String[] values = s.split("\\`");
                    if (values.length > 9) {
                        String ct = values[0];
                        String desc = values[9];
                        if (!desc.equals("")) {
                            txt = txt + ct + '\n';
                            txt = txt + desc + '\n';
                            txt += '\n';
                        }
                    }
                }
                final String txtRate = txt;
                // When there are no descriptions at all, no dialog opens.
                if (txtRate.trim().equals("")) {
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                View rateInfoLayout = inflater.inflate(R.layout.rate_info_layout, null);
                TextView textView = rateInfoLayout.findViewById(R.id.rate_info_txt);

                dialogBuilder.setView(rateInfoLayout);
                dialogBuilder.setTitle("費率說明");
                textView.setText(txtRate.trim());
                dialogBuilder.setNegativeButton("確定", null);
                dialogBuilder.show();
            }
        });

        // 處理付款方式
        llMTPPaymentMethod = findViewById(R.id.ll_mtp_paymentby);
        btnMTPPaymentMethod = findViewById(R.id.btn_mtp_paymentby);
        // paymentMethod holds "|"-separated records whose first backtick field is the method name.
        // For example, "A`x|B`y|A`z" yields the types [A, B].
        if (! NetworkService.paymentMethod.equals("")) {
            String __ = NetworkService.paymentMethod;
            String[] pmArr = __.split("\\|");
            for (String pmItem : pmArr) {
                String[] arr = pmItem.split("\\`");
                if (arr[0].equals("")) {
                    continue;
                }
                if (! paymentMethodTypes.contains(arr[0])) {
                    paymentMethodTypes.add(arr[0]);
                }
            }
            // The first type is shown by default. The saved value, read further down, may replace
            // it.
            if (paymentMethodTypes.size() > 0) {
                llMTPPaymentMethod.setVisibility(View.VISIBLE);
                String pmItem = paymentMethodTypes.get(0);
                btnMTPPaymentMethod.setText(pmItem);
                btnMTPPaymentMethod.setText(pmItem);
                btnMTPPaymentMethod.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ClickFeedbackTask(v).start();
                        showPaymentDialog();
                    }
                });
            } else {
                llMTPPaymentMethod.setVisibility(View.GONE);
            }
        } else {
            llMTPPaymentMethod.setVisibility(View.GONE);
        }

        // 處理 預設車隊
        llDefaultFeet = findViewById(R.id.ll_mtp_defaultfeet);
        btnMTPDefaultFleet = findViewById(R.id.btn_mtp_defaultfeet);
        List<FleetInfo> fleets = NetworkService.fleetInfoList;
        selectedFleetNames.clear();
        for (FleetInfo fleet : fleets) {
            String str = fleet.getName();
            // 只有車隊數量大於 1 的時候, 才需要加上後續內容
            if (fleets.size() > 1) {
                // 將市內電話攜帶上號碼
                String phones = fleet.getPhone();
                // A phone prefix is added only when the phone contains a space. The text before
                // the first space is appended after fleetSeparator, so a phone "123 456" adds the
                // separator and "123". A phone with no space leaves just the name.
                if (phones.indexOf(" ") != -1) {
                    phones = phones.substring(0, phones.indexOf(" "));
                    str += fleetSeparator + phones;
                }
            }
            // Fleets that produce the same string are listed once.
            if (! selectedFleetNames.contains(str)) {
                selectedFleetNames.add(str);
            }
        }
        if (selectedFleetNames.size() > 0) {
            btnMTPDefaultFleet.setText(selectedFleetNames.get(0));
            btnMTPDefaultFleet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ClickFeedbackTask(v).start();
                    // Tapping a row sets the button text directly; there is no OK step.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, selectedFleetNames);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle("請選擇");
                    dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // fName comes from selectedFleetNames itself, so a non-empty pick is
                            // always contained in it. An empty name resets the button to the first
                            // entry.
                            String fName = selectedFleetNames.get(which);
                            if (! fName.equals("")) {
                                if (selectedFleetNames.contains(fName)) {
                                    btnMTPDefaultFleet.setText(fName);
                                } else {
                                    if (selectedFleetNames.size() > 0) {
                                        btnMTPDefaultFleet.setText(selectedFleetNames.get(0));
                                    } else {
                                        btnMTPDefaultFleet.setText("");
                                    }
                                }
                            } else {
                                if (selectedFleetNames.size() > 0) {
                                    btnMTPDefaultFleet.setText(selectedFleetNames.get(0));
                                } else {
                                    btnMTPDefaultFleet.setText("");
                                }
                            }
                        }
                    });
                    dialogBuilder.show();
                }
            });
            // With a single choice the row is hidden with INVISIBLE, which keeps its layout space.
            // The button still holds that one fleet, so it is still saved.
            if (selectedFleetNames.size() == 1) {
                llDefaultFeet.setVisibility(View.INVISIBLE);
            }
        } else {
            llDefaultFeet.setVisibility(View.INVISIBLE);
        }

        // Restoring runs after the payment and fleet choices exist, because both saved values are
        // matched against them.
        SharedPreferences sp = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE);
        savedCarType = sp.getString("CarType", "");
        savedService = sp.getString("Service", "");
        savedPaymentMethod = sp.getString("PaymentMethod", "");
        savedDefaultFleet = sp.getString("DefaultFleet", "");

        // Saved names that are no longer offered are dropped, and the result is also kept as the
        // button's tag.
        if (! savedPaymentMethod.equals("")) {
            String curPaymentMethod = "";
            for (String s : savedPaymentMethod.split(";")) {
                if (! s.equals("") && paymentMethodTypes.contains(s)) {
                    if (! curPaymentMethod.equals("")) {
                        curPaymentMethod += ";";
                    }
                    curPaymentMethod += s;
                }
            }
            btnMTPPaymentMethod.setText(curPaymentMethod);
            btnMTPPaymentMethod.setTag(curPaymentMethod);
        }

        // The service text is restored unfiltered here. filterSelectedServices trims it once the
        // car type is known.
        txtMTPServiceText.setText(savedService);

        // Saving strips everything after fleetSeparator, so a saved name matches either an
        // identical entry or one that begins with the name plus the separator. The first match
        // wins.
        if (! savedDefaultFleet.equals("")) {
            for (String s : selectedFleetNames) {
                if (s.equals(savedDefaultFleet) || s.startsWith(savedDefaultFleet + fleetSeparator)) {
                    btnMTPDefaultFleet.setText(s);
                    break;
                }
            }
        }

        // 判斷是否具備安卓支付功能

        if (paymentMethodTypes.contains("Android Pay")) {
            // Android Pay stays on offer only if the wallet package is installed; otherwise it is
            // removed from the choices immediately.
            boolean isInstalled = isAppInstalled(context, "com.google.android.apps.walletnfcrel");
            if (! isInstalled) {
                paymentMethodTypes.remove("Android Pay");
            } else {
                // enableAutoManage ties the client's connection to this activity and reports
                // connection failures to onConnectionFailed.
                apiClient = new GoogleApiClient.Builder(this)
                        .enableAutoManage(this, this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                                .setEnvironment(3)
                                .setTheme(1)
                                .build())
                        .build();

                IsReadyToPayRequest.Builder builder = IsReadyToPayRequest.newBuilder();
                builder.addAllowedCardNetwork(5);
                builder.addAllowedCardNetwork(4);
                IsReadyToPayRequest request = builder.build();

                // The readiness answer arrives asynchronously, after initViews has returned. Until
                // then Android Pay remains selectable.
                Wallet.Payments.isReadyToPay(apiClient, request).setResultCallback(new ResultCallback<BooleanResult>() {
                    @Override
                    public void onResult(BooleanResult result) {
                        // A false answer and a failed status both remove Android Pay. The button
                        // switches to the first remaining type only when its text is exactly
                        // "Android Pay", so a multi-choice text that contains it is left for the
                        // save filter to drop.
                        if (result.getStatus().isSuccess()) {
                            if (! result.getValue()) {
                                if (paymentMethodTypes.contains("Android Pay")) {
                                    paymentMethodTypes.remove("Android Pay");
                                    String curPaymentMethod = btnMTPPaymentMethod.getText().toString();
                                    if (curPaymentMethod.equals("Android Pay")) {
                                        // In the not-ready case a dialog explains the switch. The
                                        // failure case below shows the status in a toast instead.
                                        if (paymentMethodTypes.size() > 0) {
                                            btnMTPPaymentMethod.setText(paymentMethodTypes.get(0));
                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                            dialogBuilder.setTitle("訊息");
                                            dialogBuilder.setMessage("無法使用 Android Pay，請先綁定信用卡！");
                                            dialogBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialogBuilder.show();
                                        } else {
                                            btnMTPPaymentMethod.setText("");
                                        }
                                    }
                                }
                            }
                        } else {
                            if (paymentMethodTypes.contains("Android Pay")) {
                                paymentMethodTypes.remove("Android Pay");
                                String curPaymentMethod = btnMTPPaymentMethod.getText().toString();
                                if (curPaymentMethod.equals("Android Pay")) {
                                    String s = "錯誤訊息，isReadyToPay：" + result.getStatus();
                                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                                    if (paymentMethodTypes.size() > 0) {
                                        btnMTPPaymentMethod.setText(paymentMethodTypes.get(0));
                                    } else {
                                        btnMTPPaymentMethod.setText("");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        txtMTPPaymentMethod.setText("預設付款方式");
        txtMTPCarType.setText("預設車隊");
        txtMTPDefaultFleet.setText("指定預設車款");
        txtMTPService.setText("指定預設服務(可複選)");
        txtMTPHiddenCarType.setVisibility(View.GONE);
        llCarType.setVisibility(View.GONE);
        btnSetup.setText("儲存");
    }

    private void hideFooterContainer() {
        llFooter = findViewById(R.id.footer_container);
        llFooter.setVisibility(View.GONE);
    }

    /**
     * Works out which services the selected car type supports and rewrites the service text to
     * keep only those, in their current order.
     */
    private void filterSelectedServices() {
        // 初始化滾動
        serviceRowList.clear();
        llMTPService = findViewById(R.id.mtp_ll_scroll_service);
        // 先清空全部,再根據服務項目載入
        llMTPService.removeAllViews();
        String arrAllService = TextUtils.join("|", NetworkService.taxiServiceList);
        List<String> validService = new ArrayList<>();
        boolean carTypeFound = false;
        if (! selectedCarType.equals("")) {
            // 根據所選的車種, 來決定可用服務有哪些
            for (String carTypeItem : (List<String>) NetworkService.carTypeList) {
                // The first record whose name equals selectedCarType decides the result. Its field
                // 7 holds the comma-separated services.
                String[] values = carTypeItem.split("\\`");
                String carType = values[0];
                if (carType.equals(selectedCarType)) {
                    NetworkService.log("MTP CarType", selectedCarType);
                    String[] serviceArray = values[7].split("\\,");
                    for (String service : serviceArray) {
                        if (!service.equals("")) {
                            NetworkService.log("MTP Service", service);
                            validService.add(service);
                        }
                    }
                    carTypeFound = true;
                    break;
                }
            }
        }
        if (! carTypeFound) {
            // 未指定或找不到車種時, 使用全部服務
            validService.clear();
            // Each service record needs at least two backtick fields, and the first two must both
            // be non-empty. Only the first field is offered.
            String[] services = arrAllService.split("\\|");
            for (String service : services) {
                if (!service.equals("")) {
                    String[] arr = service.split("`");
                    if (arr.length >= 2) {
                        String chineseName = arr[0];
                        String englishName = arr[1];
                        if (!chineseName.equals("") && !englishName.equals("")) {
                            validService.add(chineseName);
                        }
                    }
                }
            }
        }
        // Filtering keeps the order and drops anything not valid. For example, "A;X;C" with valid
        // [A, C] becomes "A;C". An empty text splits into a single empty piece, which is never
        // valid, so it stays empty.
        String curService = txtMTPServiceText.getText().toString();
        String[] curServiceArr = curService.split(";");
        String validServiceStr = "";
        for (String s : curServiceArr) {
            boolean isValid = false;
            for (String item : validService) {
                if (s.equals(item)) {
                    isValid = true;
                    break;
                }
            }
            if (isValid) {
                if (! validServiceStr.equals("")) {
                    validServiceStr += ";";
                }
                validServiceStr += s;
            }
        }
        txtMTPServiceText.setText(validServiceStr);
    }

    /**
     * Builds the car image grid from the car type names and the image files, then restores the
     * saved car type selection and sets selectedCarType.
     */
    private void loadCarTypeImages() {
        // 初始化滾動
        carTypeRowList.clear();
        llScrollCarType = findViewById(R.id.mtp_ll_scroll_cartype);

        List<String> arrAllCarType_ = new ArrayList<>();
        // Only field 0 of each record is used here, and empty names are skipped.
        for (String carTypeItem : (List<String>) NetworkService.carTypeList) {
            String[] values = carTypeItem.split("\\`");
            String arrAllCarType = values[0];
            if (! arrAllCarType.equals("")) {
                arrAllCarType_.add(arrAllCarType);
            }
        }
        // Images are looked up in a Car folder inside the app's external files directory. The
        // folder is created if it is missing.
        File directory = context.getExternalFilesDir(null);
        directory = new File(directory.getAbsolutePath() + "/Car");
        if (! directory.exists()) {
            directory.mkdirs();
        }

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // 每個圖片的大小為螢幕寬度的 1 / 3
        int border = dm.widthPixels / 3;
        // rowIndex is the next free cell, from 0 to 2, in carTypeRow. With each image border
        // pixels square, a 1080-pixel-wide screen gives 360-pixel images.
        int rowIndex = 0;
        CarTypeRow carTypeRow = null;
        for (String item : arrAllCarType_) {
            if (! item.equals("")) {
                String drawableFileName = item;
                // carPictureMap can redirect a car type name to its image file name; otherwise
                // ".png" is appended unless it is already there. The resulting file name, not the
                // car type name, is what setItem receives for the cell.
                if (NetworkService.carPictureMap.containsKey(drawableFileName)) {
                    drawableFileName = (String) NetworkService.carPictureMap.get(drawableFileName);
                } else if (! drawableFileName.endsWith(".png")){
                    drawableFileName += ".png";
                }
                File file = new File(directory.getAbsolutePath() + "/" + drawableFileName);
                // Missing files are skipped and take no cell, so the grid can hold fewer images
                // than there are car types.
                if (file.exists()) {
                    try {
                        FileInputStream inputStream = new FileInputStream(file);
                        ByteBuilder bufferedOut = new ByteBuilder(0);
                        int dataSize = 0;
                        byte[] buffer = new byte[1024];
                        // Reads the whole file through a 1 KB buffer. An empty file yields no
                        // cell.
                        while ((dataSize = inputStream.read(buffer)) > 0) {
                            bufferedOut.append(buffer,0, dataSize);
                        }
                        inputStream.close();
                        byte[] imageBuffer = bufferedOut.toByteArray();
                        if (imageBuffer.length > 0) {
                            // 建立新的 Row
                            if (carTypeRow == null) {
                                // A row is created only when its first image is ready, so no empty
                                // row is ever added.
                                carTypeRow = new CarTypeRow(this);
                                carTypeRow.setSelectable(true);
                                llScrollCarType.addView(carTypeRow.getView());
                                carTypeRowList.add(carTypeRow);
                            }
                            // 動態加入圖片到按鈕群
                            Drawable d1 = loadDrawable(imageBuffer, border, border);
                            carTypeRow.setItem(rowIndex, drawableFileName, d1);
                            rowIndex++;
                            // 累積到每列的最後一個時,會給下一張圖片新的 Row
                            if (rowIndex == 3) {
                                // After the third image, the next one starts a new row. For
                                // example, seven images give rows of 3, 3 and 1.
                                carTypeRow = null;
                                rowIndex = 0;
                            }
                        }
                    } catch (Exception ee) {

                    }
                }
            }
        } // for

        // Every row is given the whole row list.
        for (CarTypeRow row : carTypeRowList) {
            row.setGroup(carTypeRowList);
        }
        boolean allRowsProcessed = false;
        // select is called on every row. Once a row reports success, later rows no longer change
        // the result, and selectedCarType is set to the saved value along the way.
        for (CarTypeRow row : carTypeRowList) {
            boolean getOK = row.select(savedCarType);
            if (! allRowsProcessed) {
                selectedCarType = savedCarType;
                allRowsProcessed = getOK;
            }
        }
        // If no row accepted the saved value, the first cell of the first row is selected.
        // selectedCarType becomes the first car type name that has a non-empty field 0.
        if (! allRowsProcessed) {
            {
                if (carTypeRowList.size() > 0) {
                    // 初始指定預設為索引0的按鈕
                    CarTypeRow firstRow = carTypeRowList.get(0);
                    firstRow.setSelected(0, true);
                }
                if (arrAllCarType_.size() > 0) {
                    selectedCarType = arrAllCarType_.get(0);
                }
            }
        }
    }

    /**
     * Opens a checklist of paymentMethodTypes with the current button text pre-checked. On OK it
     * writes the joined choice back to the button's text and tag.
     */
    private void showPaymentDialog() {
        final List<SelectableItem> list = new ArrayList<>();
        for (String paymentMethodType : paymentMethodTypes) {
            if (! paymentMethodType.equals("")) {
                boolean isSelected = false;
                String[] arr = btnMTPPaymentMethod.getText().toString().split(";");
                for (String s : arr) {
                    if (paymentMethodType.equals(s)) {
                        isSelected = true;
                        break;
                    }
                }
                SelectableItem selectableItem = new SelectableItem(paymentMethodType);
                selectableItem.setSelected(isSelected);
                list.add(selectableItem);
            }
        }
        // When paymentMethodTypes holds no non-empty names, a toast is shown instead of the
        // dialog.
        if (list.size() == 0) {
            Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View listLayout = inflater.inflate(R.layout.list_layout, null);
        ListView listView = listLayout.findViewById(R.id.lv_listview);

        dialogBuilder.setView(listLayout);
        dialogBuilder.setTitle("請選擇付款方式");

        CheckableItemAdapter adapter = new CheckableItemAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same toggle as in the service dialog: model and checkbox change together.
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                CheckBox checkBox = holder.getCheckBox();
                SelectableItem selectableItem = (SelectableItem) checkBox.getTag();
                boolean isChecked = ! selectableItem.isSelected();
                checkBox.setChecked(isChecked);
                selectableItem.setSelected(isChecked);
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String s = "";
                for (SelectableItem item : list) {
                    String content = item.getText().trim();
                    if (item.isSelected() && !content.equals("")) {
                        s += item.getText() + ";";
                    }
                }
                if (s.endsWith(";")) {
                    s = s.substring(0, s.length() - 1);
                }
                // Confirming with nothing checked falls back to the first listed type. The list is
                // non-empty here, because the method returned earlier otherwise.
                if (s.equals("")) {
                    s = list.get(0).getText();
                }
                // The literal is six characters long, so any other length means it was picked
                // together with something else, such as "X;企業電子簽單" of length 8. The message
                // reopens this dialog, and the button keeps its old value.
                if (s.indexOf("企業電子簽單") != -1 && s.length() != 6) {
                    showMessage("企業電子簽單 僅可單選", "", new TagClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            showPaymentDialog();
                        }
                    });
                    return;
                }
                btnMTPPaymentMethod.setText(s);
                btnMTPPaymentMethod.setTag(s);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtp_setup);

        // The calls below depend on this order: loadCarTypeImages reads savedCarType, which
        // initViews sets, and filterSelectedServices needs both selectedCarType and the restored
        // service text.
        initActivity();

        // 控制項加入按鈕事件
        initViews();

        // 設定車款按鈕結構
        loadCarTypeImages();

        // 隱藏頁尾
        hideFooterContainer();

        // 過濾所選車種有支援的服務
        filterSelectedServices();

        // A pointer icon appears on a picker button only when it has more than one choice. Any
        // exception here is caught and ignored.
        try {
            Drawable pointerImg = ContextCompat.getDrawable(context, R.drawable.ico_point);
            if (paymentMethodTypes.size() > 1) {
                btnMTPPaymentMethod.setCompoundDrawablesWithIntrinsicBounds(null, null, pointerImg, null);
            } else {
                btnMTPPaymentMethod.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            if (selectedFleetNames.size() > 1) {
                btnMTPDefaultFleet.setCompoundDrawablesWithIntrinsicBounds(null, null, pointerImg, null);
            } else {
                btnMTPDefaultFleet.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives connection failures from the wallet client created in initViews, and takes no
     * action on them.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Sets the chosen car type and remembers the names selected in serviceRowList. It then
     * rebuilds the valid services through filterSelectedServices, which clears that list, and
     * calls select on every remaining service row for each remembered name.
     */
    public void selectCarType(String carType) {
        selectedCarType = carType;
        List<String> validServices = new ArrayList<>();
        for (CarTypeRow imgView : serviceRowList) {
            for (String each : imgView.getSelectedNames()) {
                if (!each.equals("") && !validServices.contains(each)) {
                    validServices.add(each);
                }
            }
        }

        filterSelectedServices();
        for (String s : validServices) {
            if (!s.equals("")) {
                NetworkService.log("Service", s);
                for (CarTypeRow imgView : serviceRowList) {
                    imgView.select(s);
                }
            }
        }
    }
}
