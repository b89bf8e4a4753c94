/*
 * Collects a shuttle call opened with a travel code (pickup address, optional reservation time,
 * services, special notices, payment and fleet) and turns it into one caret-delimited dispatch
 * command sent to MapsActivity.handler. onCreate runs initActivity, then initViews, which copies
 * intent extras into the String fields and fills the form, then setupListeners, which wires the
 * buttons and loads payment, fleet and saved defaults. Confirming either geocodes the typed
 * address on AddressLocateThread or uses the Lat/Lon extras, and both paths end in
 * sendDispatchOrder. The map button opens MapDragActivity, whose result refills the address and
 * sets mapLatLng, which the locate thread prefers over geocoding.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.CheckableItemAdapter;
import app.adapter.PostOfficeDbHelper;

import app.util.AddressGeocoder;
import app.util.ClickFeedbackTask;
import app.util.FleetInfo;
import app.util.ForbiddenCharWatcher;
import app.util.ItemViewHolder;
import app.util.MessageCodes;
import app.util.SelectableItem;
import app.util.TagClickListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The fields below are shared by the dialogs, listeners and background threads of this screen; the
 * address widgets, the reservation widgets and the payment and fleet buttons are read back as text
 * when the dispatch command is built, so whatever a dialog writes into a view is what gets sent.
 */
public class TravelCallActivity extends BaseActivity {
    TextView codeText = null;
    TextView taxiServiceText = null;
    TextView specialNoticeText = null;
    TextView destText = null;
    TextView carTypeText = null;
    TextView carKindText = null;
    TextView addressMemoText = null;
    TextView feeText = null;
    TextView travelMemoText = null;
    Button countyButton = null;
    Button townButton = null;
    Button streetButton = null;
    Button laneButton = null;
    EditText alleyEdit = null; //巷輸入框
    EditText subAlleyEdit = null; //弄輸入框
    EditText numberEdit = null; //號輸入框
    EditText memoEdit = null; //備註輸入框
    Button confirmButton = null; //確定按鈕
    Button cancelButton = null; //取消按鈕
    Button taxiServiceButton = null; //接車服務鈕
    Button specialNoticeButton = null; //特別注意事項鈕
    LinearLayout shuttleLayout = null; //交通車排版
    LinearLayout noticeLayout = null; //特別注意事項排版
    TextView mapButton = null; //使用地圖按鈕

    TextView reservationTimeText = null; //預約時間按鈕
    CheckBox reservationCheckBox = null;
    LinearLayout reservationLayout = null; //預約時間排版

    /**
     * Obtained from PostOfficeDbHelper in initViews when allowInputAddress is "1", and again each
     * time the street list is opened; used only for the town and street name queries.
     */
    SQLiteDatabase database = null;
    /**
     * Intent extras kept after initViews, because the time picker checks ReservationMins in it and
     * sendDispatchOrder and the confirm button read TravelCode, Lat and Lon from it again. It is
     * null when the intent carried no extras.
     */
    Bundle extras = null;

    /**
     * Parsed from the ReservationMins extra. A positive value makes the reservation required with
     * that many minutes of minimum lead time, a negative value hides the reservation controls, and
     * zero (the default, also kept for empty or non-numeric text) leaves the reservation optional
     * with only the past-time check.
     */
    int reservationMins = 0;

    /**
     * Option lists from the ShuttleService and ShuttleSpecialNotice extras. Empty entries are
     * skipped when the pick lists are built, and only entries found here survive from the
     * selection saved in NetworkService.
     */
    String[] shuttleServices = new String[]{};
    String[] shuttleNotices = new String[]{};
    /**
     * County and town names built in initViews; onActivityResult rejects a map result whose county
     * or town is not in these lists. townList may be replaced by a database query when
     * allowInputAddress is "1".
     */
    List countyList = new ArrayList();
    List townList = new ArrayList();
    List streetList = new ArrayList();
    /**
     * First backtick-separated field of each pipe-separated entry of NetworkService.paymentMethod,
     * empty ones dropped, in the original order; the first entry is the default shown on
     * paymentButton and the fallback when nothing is checked.
     */
    List paymentMethods = new ArrayList();
    LinearLayout paymentLayout = null;
    Button paymentButton = null;
    /**
     * Distinct fleet labels. With more than one fleet each label may carry fleetSeparator plus the
     * part of the phone before its first space; sendDispatchOrder cuts the label back at the first
     * separator before sending it.
     */
    List fleetNames = new ArrayList();
    LinearLayout fleetLayout = null;
    Button fleetButton = null;

    /**
     * Shown as the code line in initViews. sendDispatchOrder reads the TravelCode extra again into
     * a local of the same name instead of using this field.
     */
    String TravelCode = "";
    /**
     * Upper-cased AllowInputAddress extra. "1" makes the detailed address editable and reloads
     * towns from the database, "2" makes it editable with the passed towns, and any other value
     * hides the detailed inputs and the map button so the call uses the Lat/Lon extras.
     */
    String allowInputAddress = "";
    /**
     * Both may hold several names separated by ';'; the first one becomes the button text and all
     * of them fill countyList or townList.
     */
    String countyArg = "";
    String townArg = "";
    String custAddrMemo = "";
    String destArg = "";
    String carTypeArg = "";
    String carArg = "";
    String feeArg = "";
    String travelMemo = "";
    /**
     * Lat/Lon extras as text. The map button falls back to them when no street is entered, and
     * they are parsed with Double.parseDouble, so non-numeric text throws there.
     */
    String lonArg = "";
    String latArg = "";

    /**
     * Read from the SystemSetup preferences at the end of setupListeners; of these four, only the
     * payment method and fleet are applied to the form in this class.
     */
    String defaultCarType = "";
    String defaultService = "";
    String defaultPaymentMethod = "";
    String defaultFleet = "";
    /**
     * Set only by an accepted MapDragActivity result. Once set it is not cleared, and
     * AddressLocateThread uses it instead of geocoding even if the address fields are edited
     * afterwards.
     */
    LatLng mapLatLng = null;

    /**
     * Second step of the reservation chain, called from showDatePickerDialog with a year/month/day
     * string whose month and day are not zero-padded. It shows only the 24-hour time picker,
     * preset to now plus the lead time plus one minute, and on OK either writes the chosen time to
     * reservationTimeText as yyyy/MM/dd HH:mm or, when it is in the past or too close to now,
     * warns and clears the reservation. Cancel also clears it.
     */
    private void showTimePickerDialog(final String date) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View theView = LayoutInflater.from(context).inflate(R.layout.datetime_picker, null);
        builder.setView(theView);

        builder.setTitle("請輸入時間(" + date + ")");

		/* 取出日期物件 */
        final DatePicker datePicker = (DatePicker) theView.findViewById(R.id.datePicker);
        /* 取出時間物件 */
        final TimePicker timePicker = (TimePicker) theView.findViewById(R.id.timePicker);

        /* 隱藏 日期物件*/
        datePicker.setVisibility(View.GONE);
        /* 設定為24小時制*/
        timePicker.setIs24HourView(true);

        // The preset offset is 60 minutes unless a positive reservationMins replaces it. The extra
        // minute covers the seconds lost when the pick is cut to whole minutes: at 10:00:30 with a
        // 30-minute limit, +30 would preset 10:30, a gap of 29.5 minutes that fails the check,
        // while +31 presets 10:31 and passes.
        int mins = 60;
        if (extras.containsKey("ReservationMins")) {
            int m = reservationMins;
            if (m > 0)
                mins = m;
        }

        // Only hour and minute are taken from this calendar, so a preset that crosses midnight
        // shows an early hour while the date stays the one picked in the previous step.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, mins + 1);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // setHour and setMinute exist from API 23 (M); older devices use the deprecated
        // setCurrentHour and setCurrentMinute, which set the same values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        builder.setPositiveButton(R.string.textOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                Date dateTime = null;
                try {
                    /* 自己設定的SimpleDateFormat */
                    SimpleDateFormat sdfdatetime = new SimpleDateFormat();
                    // The parser accepts one-digit month, day and hour fields here, so a date
                    // string such as year/5/7 combined with hour 9 still parses even though the
                    // pattern shows two digits.
                    sdfdatetime.applyPattern("yyyy/MM/dd HH:mm");

                    String hour = "";
                    String minute = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hour = String.valueOf(timePicker.getHour());
                        minute = String.valueOf(timePicker.getMinute());
                    } else {
                        hour = String.valueOf(timePicker.getCurrentHour());
                        minute = String.valueOf(timePicker.getCurrentMinute());
                    }
                    // The minute is padded to two digits, so a picker value of 5 becomes "05"; the
                    // hour is left as returned by the picker.
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }

                    String toFullTimeString = date + " " + hour + ":" + minute;
                    dateTime = sdfdatetime.parse(toFullTimeString);
                    Date dtNow = new Date();
                    boolean isOutTime = false;
                    // The lead-time check runs only for a positive reservationMins. The gap is an
                    // absolute value, so a past time within the limit sets isOutTime as well and
                    // both messages are shown. With a 30-minute limit and now 10:00, 10:20 gives
                    // 1,200,000 ms, at most 1,800,000, and is rejected; 10:31 gives 1,860,000 and
                    // is accepted.
                    if (reservationMins > 0) {
                        Calendar r = Calendar.getInstance();
                        r.setTime(dateTime);

                        long ms = Calendar.getInstance().getTimeInMillis() ;
                        long reservationInterval = Math.abs(ms - r.getTimeInMillis());
                        NetworkService.log("Interval", String.valueOf(reservationInterval));

                        // 距離現在不足限制分鐘數
                        if (reservationInterval <= reservationMins*60*1000) {
                            isOutTime = true;
                        }

                    }
                    // The past-time and lead-time messages are joined with a newline and one full
                    // stop is added at the end. Either failure unchecks the box and clears the
                    // time text, so the confirm button sees no reservation.
                    if (dateTime.before(dtNow) || isOutTime) {
                        String msg = "";
                        if (dateTime.before(dtNow))
                            msg += "預約時間必須為未來時間";

                        if (isOutTime) {
                            if (!msg.equals("")) msg += "\n";
                            msg += "限制前"+String.valueOf(reservationMins)+"分鐘預約";
                        }

                        if(!msg.endsWith("。")) msg += "。";
                        showMessage(R.drawable.ic_warning, msg);
                        reservationCheckBox.setChecked(false);
                        reservationTimeText.setText("");
                    } else {
                        // Formatting the parsed Date again yields the zero-padded text (month 5
                        // becomes 05), which the confirm button parses back with the same pattern
                        // before sending it as AppointDT.
                        NetworkService.log("date","isLate");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dateTime);
                        String strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(cal.getTime());

                        reservationTimeText.setText(strDate);
                    }
                } catch (Exception e) {

                }

            }
        });

		/* 取消 */
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                reservationCheckBox.setChecked(false);
                reservationTimeText.setText("");
            }
        });

        /* 只允許刪除鍵與數字鍵 */
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Returning true consumes the key, so only delete and the digit keys reach the picker;
            // other keys, Back included, are swallowed, and with setCanceledOnTouchOutside(false)
            // the dialog is closed through its buttons.
            public boolean onKey(DialogInterface arg0, int keycode, KeyEvent event) {
                if (keycode == KeyEvent.KEYCODE_DEL || (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9))
                    return false;
                else
                    return true;
            }
        });

        AlertDialog dialog = builder.show();

		/* 點周圍不放開 */
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Multi-select dialog over paymentMethods that pre-checks every method found in the button's
     * ';'-joined text. On confirm the checked names are joined with ';' into the button text and
     * tag; nothing checked falls back to the first listed method, and 企業電子簽單 combined with any
     * other method is refused and the dialog reopened.
     */
    private void showPaymentDialog() {

        List<SelectableItem> items = new ArrayList<>();

        for (Object i : paymentMethods) {
            String method = (String)i;

            if(method.equals("")) continue;
            boolean isSelected = false;
            // The current selection is read back from the button text, which holds the first
            // method, a saved default or the result of a previous confirm.
            String selectedMethodString = paymentButton.getText().toString();
            String[] selectedMethods = selectedMethodString.split(";");
            for (String selectedMethod : selectedMethods) {
                if(method.equals(selectedMethod)) {
                    isSelected = true;
                    break;
                }
            }
            SelectableItem item = new SelectableItem(method);
            item.setSelected(isSelected);
            items.add(item);
        }

        // Empty names were skipped above, so this toast appears only when no usable method is
        // left.
        if(items.size()==0) {
            Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        //取得xml檔listview
        final View theView = factory.inflate(R.layout.listview_checkboxes, null);
        ListView serviceListView = (ListView) theView.findViewById(R.id.listView);
        builder.setView(theView);
        builder.setTitle("請選擇付款方式");

        CheckableItemAdapter adapter = new CheckableItemAdapter(context, items);
        serviceListView.setAdapter(adapter);
        serviceListView.setBackgroundColor(Color.WHITE);

        // Each row's tag is expected to be an ItemViewHolder and its CheckBox tag the row's
        // SelectableItem. Flipping the item together with the box keeps the model in step, because
        // confirm reads isSelected from the items, not from the views.
        serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemViewHolder holder = (ItemViewHolder)view.getTag();
                CheckBox checkBox = holder.getCheckBox();
                SelectableItem selectableItem = (SelectableItem) checkBox.getTag();
                boolean isSelected = !selectableItem.isSelected();

                checkBox.setChecked(isSelected);
                selectableItem.setSelected(isSelected);
            }
        });

        builder.setPositiveButton(R.string.textConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                String methods = "";
                for (SelectableItem item : items) {
                    String label = item.getText().trim();

                    if(item.isSelected() && !label.equals("")) {
                        methods += item.getText() + ";";
                    }
                }
                // The trailing ';' is cut, so checking A and C gives "A;C". With nothing checked
                // the first listed method is used, so a confirmed payment text is never empty.
                if(methods.endsWith(";")) methods = methods.substring(0,methods.length()-1);
                if(methods.equals("")) methods = items.get(0).getText();

                // 企業電子簽單 is six characters long, so when the joined text contains it and its
                // length is not 6, another method was checked with it. The user is told it can
                // only be chosen alone, and the dialog reopens with the previous selection because
                // the button text was not updated.
                if(methods.indexOf("企業電子簽單")!=-1&&methods.length()!=6) {

                    showMessage("企業電子簽單 僅可單選", "", new TagClickListener() {
                        @Override
                        public void onClick(View v) {
                            super.onClick(v);
                            showPaymentDialog();
                        }
                    });
                    return;
                }

                // The tag mirrors the text; sendDispatchOrder reads the button text, not the tag.
                paymentButton.setText(methods);
                paymentButton.setTag(methods);
            }
        });
        builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Builds the DispatchShuttle command and hands it to MapsActivity.handler as a SEND_DISPATCH
     * message, then closes this screen. The address may end with a memo in parentheses, so a text
     * of the form ADDR(MEMO) is split into the address ADDR and the memo MEMO. Address parts come
     * from NetworkService.parseAddress, the fleet from the fleet button without its phone suffix,
     * and the reservation from the checkbox and time text.
     */
    private void sendDispatchOrder(Context c, String address, LatLng latLng)
    {
        // Splitting on '(' gives the memo only when there are exactly two parts, with ')' removed;
        // with more than one '(' the memo is dropped and only the text before the first '(' is
        // kept. The street and lane dialogs strip parentheses from typed text for this reason.
        String args[] = address.split("\\(");
        String addr = args[0];
        String memo = "";
        if(args.length==2) memo = args[1].replaceAll("\\)","");

        // Indexes 0 to 7 of the returned array are read below, with index 6 sent as RoadNo and
        // index 7 sent as SubAlley.
        String[] addressTokens = NetworkService.parseAddress(context,addr);

        Date d = new Date();
        // ClientOrderID is orderIdPrefix plus the local time as yyMMddHHmmssSS. SS prints the
        // millisecond field with at least two digits, so 5 ms gives "05" and 123 ms gives "123",
        // making the suffix 14 or 15 characters long.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyMMddHHmmssSS" );
        String dateString = sdf.format(d);
        String ClientOrderID = NetworkService.orderIdPrefix + dateString;

        String County = addressTokens[0];
        String Town = addressTokens[1];
        String Street =addressTokens[2]			;
        String PSection =addressTokens[3];
        String Lane =addressTokens[4];
        String Alley =addressTokens[5];
        //All存放門牌號
        String All = addressTokens[7];
        String RoadNo =addressTokens[6]	;
        String AddrMemo = memo;

        String Lon = String.valueOf(latLng.longitude);
        String Lat = String.valueOf(latLng.latitude);

        int NeedCars = 1;
        String Fleet = fleetButton.getText().toString();
        // Fleet labels may read name plus fleetSeparator plus phone prefix; only the name before
        // the first separator is sent.
        if(Fleet.indexOf(fleetSeparator)!=-1) Fleet = Fleet.substring(0,Fleet.indexOf(fleetSeparator));

        String AppointDT = reservationTimeText.getText().toString();
        int InLineNo = 0;

        // Read from the extras again into a local that shadows the field; it stays empty when the
        // key is absent.
        String TravelCode = "";
        if (extras.containsKey("TravelCode")) {
            TravelCode = extras.getString("TravelCode");
        }
        // IsReserve follows the checkbox while AppointDT is the time text, which is empty after
        // any rejected or cancelled pick.
        String IsReserve = reservationCheckBox.isChecked() ? "Yes" : "No";

        String paymentMethod = paymentButton.getText().toString();

        // The command is %Act=DispatchShuttle followed by ^key=value pairs and closed by the $
        // added below. Values are inserted as they are, so the fixed fields NeedCars 1 and
        // InLineNo 0 appear as "1" and "0".
        String text = "%Act=DispatchShuttle^ClientOrderID="+ ClientOrderID +"^PnrID="+ NetworkService.passengerId +"^PnrPhone="+ NetworkService.phoneNumber +"^County="+ County +"^Town="+ Town +
                "^Street="+ (Street) +"^PSection="+ PSection +"^Lane="+ Lane +"^Alley="+ (Alley) +"^SubAlley="+ (All) +
                "^RoadNo="+ RoadNo +"^Lon="+ Lon +"^Lat="+ Lat +"^InLineNo="+ InLineNo +"^IsReserve="+ IsReserve
                +"^AppointDT="+ AppointDT +"^TravelCode="+ TravelCode +"^AddrMemo="+ AddrMemo + "^NeedCars="+ NeedCars +"^Fleet="+ Fleet + "^PaymentMethod="+ (paymentMethod);
        text += "^chkpoint=false";

        String taxiService =taxiServiceText.getText().toString().trim();

        // TaxiService and SpecialNotice are appended only when their ';'-joined text is not empty,
        // and always before the closing $.
        if(!taxiService.equals("")) text+="^TaxiService="+taxiService;

        String specialNotice = specialNoticeText.getText().toString().trim();
        if(!specialNotice.equals("")) text+="^SpecialNotice="+specialNotice;

        text+="$";

        // When MapsActivity.handler is null nothing is sent and the screen stays open; finish()
        // runs only after sendMessage has returned without throwing.
        if (MapsActivity.handler != null) {
            try {
                Message m = new Message();

                m.what = MessageCodes.SEND_DISPATCH;

                m.obj = text;
                MapsActivity.handler.sendMessage(m);
                finish();

            } catch (Exception e) {
            }
        }
    }

    /**
     * First step of the reservation chain, opened when the reservation box is checked. It shows
     * only the date picker preset to today; on OK a day before today is rejected and the
     * reservation cleared, otherwise showTimePickerDialog receives the date as year/month/day
     * without zero padding. Cancel clears the reservation.
     */
    private void showDatePickerDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View theView = LayoutInflater.from(context).inflate(R.layout.datetime_picker, null);
        builder.setView(theView);

        builder.setTitle("請輸入日期");

		/* 取出日期物件 */
        final DatePicker datePicker = (DatePicker) theView.findViewById(R.id.datePicker);
        /* 取出時間物件 */
        final TimePicker timePicker = (TimePicker) theView.findViewById(R.id.timePicker);

        /* 隱藏 時間物件*/
        timePicker.setVisibility(View.GONE);
        // These hold the current year, month and day of month; Calendar.MONTH is 0-based, which is
        // also what updateDate expects.
        final Calendar calendar = Calendar.getInstance();
        final int yearTomorrrow = calendar.get(Calendar.YEAR);
        final int monthTomorrow = calendar.get(Calendar.MONTH);
        final int dateTomorrow = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker.updateDate(yearTomorrrow, monthTomorrow, dateTomorrow);
        builder.setPositiveButton(R.string.textOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                String year = String.valueOf(datePicker.getYear());
                // DatePicker months are 0-based, so the first month is returned as 0 and becomes
                // "1" here.
                String month = String.valueOf(datePicker.getMonth() + 1);
                String date = String.valueOf(datePicker.getDayOfMonth());
                Date dateTime = null;
                try {
                    /* 自己設定的SimpleDateFormat */
                    SimpleDateFormat sdfdatetime = new SimpleDateFormat();
                    sdfdatetime.applyPattern("yyyy/MM/dd HH:mm:ss");

                    // Comparing 23:59:59 of the chosen day against now makes today pass and any
                    // earlier day fail, whatever the current time of day.
                    String hour = "23";
                    String minute = "59";
                    int second = 59;

                    String toFullTimeString = year + "/" + month + "/" + date + " " + hour + ":" + minute + ":" + second;
                    dateTime = sdfdatetime.parse(toFullTimeString);
                    Date dtNow = new Date();

                    if (dateTime.before(dtNow)) {
                        showMessage(R.drawable.ic_warning, "日期輸入有誤");
                        reservationCheckBox.setChecked(false);
                        reservationTimeText.setText("");
                    } else {
                        showTimePickerDialog(year + "/" + month + "/" + date);
                    }
                } catch (Exception e) {

                }
            }
        });

		/* 取消 */
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                reservationCheckBox.setChecked(false);
                reservationTimeText.setText("");
            }
        });

        /* 只允許刪除鍵與數字鍵 */
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keycode, KeyEvent event) {
                if (keycode == KeyEvent.KEYCODE_DEL || (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9))
                    return false;
                else
                    return true;
            }
        });

        AlertDialog dialog = builder.show();

		/* 點周圍不放開 */
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * true enables the street, lane, alley, sub-alley and number inputs; false disables them and
     * also hides them together with the two fill-address rows. It is called once, from initViews.
     */
    private void setInputEnabled(boolean value)
    {
        streetButton.setEnabled(value);
        laneButton.setEnabled(value);
        alleyEdit.setEnabled(value);
        subAlleyEdit.setEnabled(value);
        numberEdit.setEnabled(value);

        if(!value) {
            LinearLayout layout1 = (LinearLayout)findViewById(R.id.fillAddrLayout1);
            LinearLayout layout2 = (LinearLayout)findViewById(R.id.fillAddrLayout2);

            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);

            streetButton.setVisibility(View.GONE);
            laneButton.setVisibility(View.GONE);
            alleyEdit.setVisibility(View.GONE);
            subAlleyEdit.setVisibility(View.GONE);
            numberEdit.setVisibility(View.GONE);

        }

    }

    /**
     * Binds the views, copies the intent extras into the fields and lays out the form from them:
     * travel code, reservation mode, address editability, description labels, county and town
     * lists, and the services and notices carried over from NetworkService. It ends by calling
     * setupListeners, which needs the lists and fields filled here.
     */
    private void initViews() {
        codeText = (TextView) findViewById(R.id.codeText);
        destText = (TextView) findViewById(R.id.destText);
        carTypeText = (TextView) findViewById(R.id.carTypeText);
        carKindText = (TextView) findViewById(R.id.carKindText);
        addressMemoText = (TextView) findViewById(R.id.addressMemoText);
        feeText = (TextView) findViewById(R.id.feeText);
        taxiServiceText = (TextView) findViewById(R.id.taxiServiceText);
        specialNoticeText = (TextView) findViewById(R.id.specialNoticeText);
        travelMemoText = (TextView) findViewById(R.id.travelMemoText);
        countyButton = (Button) findViewById(R.id.countyButton);
        townButton = (Button) findViewById(R.id.townButton);
        streetButton = (Button) findViewById(R.id.streetButton);
        laneButton = (Button) findViewById(R.id.laneButton);
        alleyEdit = (EditText) findViewById(R.id.alleyEdit);
        subAlleyEdit = (EditText) findViewById(R.id.subAlleyEdit);
        numberEdit = (EditText) findViewById(R.id.numberEdit);
        memoEdit = (EditText) findViewById(R.id.memoEdit);
        taxiServiceButton = (Button) findViewById(R.id.taxiServiceButton);
        specialNoticeButton = (Button) findViewById(R.id.specialNoticeButton);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        reservationTimeText = (TextView) findViewById(R.id.reservationTimeText);
        reservationCheckBox = (CheckBox) findViewById(R.id.reservationCheckBox);
        reservationLayout = (LinearLayout)findViewById(R.id.reservationLayout);

        shuttleLayout = (LinearLayout) findViewById(R.id.shuttleLayout);
        noticeLayout = (LinearLayout) findViewById(R.id.noticeLayout);
        mapButton = (TextView) findViewById(R.id.mapButton);


        // Focus moves from the sub-alley box straight to the number box.
        subAlleyEdit.setNextFocusDownId(R.id.numberEdit);

        // The alleyLabel and edit4 pair is removed from the layout (GONE), while the subAlleyLabel
        // and editNo pair below is only INVISIBLE and keeps its space.
        TextView label4 = (TextView) findViewById(R.id.alleyLabel);
        EditText edit4 = (EditText) findViewById(R.id.edit4);

        label4.setVisibility(View.GONE);
        edit4.setVisibility(View.GONE);

        subAlleyEdit.setNextFocusDownId(R.id.numberEdit);
        View labelNo = findViewById(R.id.subAlleyLabel);
        EditText editNo = (EditText) findViewById(R.id.editNo);
        labelNo.setVisibility(View.INVISIBLE);
        editNo.setVisibility(View.INVISIBLE);
        // getExtras returns null when the intent carried no extras; every read below is then
        // skipped and the fields keep their empty defaults.
        extras = getIntent().getExtras();

        if (extras != null) {

            if (extras.containsKey("TravelCode"))
                TravelCode = extras.getString("TravelCode");

            if (extras.containsKey("AllowInputAddress"))
                allowInputAddress = extras.getString("AllowInputAddress").toUpperCase();
            if (extras.containsKey("Lon"))
                lonArg = extras.getString("Lon");

            if (extras.containsKey("Lat"))
                latArg = extras.getString("Lat");

            if (extras.containsKey("County"))
                countyArg = extras.getString("County");

            if (extras.containsKey("Town"))
                townArg = extras.getString("Town");

            if (extras.containsKey("CustAddrMemo"))
                custAddrMemo = extras.getString("CustAddrMemo");

            if (extras.containsKey("Dest"))
                destArg = extras.getString("Dest");

            if (extras.containsKey("CarType"))
                carTypeArg = extras.getString("CarType");

            if (extras.containsKey("Car"))
                carArg = extras.getString("Car");

            if (extras.containsKey("Fee"))
                feeArg = extras.getString("Fee");

            if (extras.containsKey("TravelMemo"))
                travelMemo = extras.getString("TravelMemo");

            // The extra arrives as text. An empty or non-numeric value leaves the field at 0; the
            // local of the same name shadows the field, hence the this. prefix on the assignment.
            if (extras.containsKey("ReservationMins")) {
                String reservationMins = extras.getString("ReservationMins");
                if (!reservationMins.equals("")) {
                    try {
                        this.reservationMins = Integer.parseInt(reservationMins);
                    } catch (Exception e) {

                    }
                }
            }

            // A single empty entry means no options, so the section is hidden; the array is still
            // stored, and its empty entry is skipped when the pick list is built.
            if (extras.containsKey("ShuttleService")) {
                String[] shuttleServiceList = extras.getStringArray("ShuttleService");
                this.shuttleServices = shuttleServiceList;
                if (shuttleServiceList.length == 1 && shuttleServiceList[0].equals(""))
                    shuttleLayout.setVisibility(View.GONE);
            }

            if (extras.containsKey("ShuttleSpecialNotice")) {
                String[] shuttleNoticeList = extras.getStringArray("ShuttleSpecialNotice");
                this.shuttleNotices = shuttleNoticeList;
                if (shuttleNoticeList.length == 1 && shuttleNoticeList[0].equals(""))
                    noticeLayout.setVisibility(View.GONE);
            }

            // Logs each extra for which getString returns a non-null value; the String[] extras
            // yield null from getString and are skipped.
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                if (extras.containsKey(key)) {
                    String value = extras.getString(key);

                    if (value == null) continue;
                    NetworkService.log(key, value);
                }
            }
        }

        // The lists are recreated so the entries added below start from empty.
        countyList = new ArrayList();
        townList = new ArrayList();
        streetList = new ArrayList();

        if (!TravelCode.equals("")) {
            codeText.setText("代碼:" + TravelCode);
            codeText.setVisibility(View.VISIBLE);
        } else {
            codeText.setVisibility(View.GONE);
        }
        //是否顯示預約用車
        if (reservationMins > 0) {
            //顯示必選
            reservationCheckBox.setText("預約用車(必選)");
            //set color
            reservationCheckBox.setTextColor(highlightColor);
            reservationTimeText.setTextColor(highlightColor);
        } else if (reservationMins < 0) {
            //隱藏預約用車UI
            reservationCheckBox.setVisibility(View.GONE);
            reservationLayout.setVisibility(View.GONE);
        }

        // Any value other than "1" or "2", including the default empty string, locks the address
        // to the one passed in.
        if (allowInputAddress.equals("1") || allowInputAddress.equals("2")) {
            setInputEnabled(true);
        }
        else {
            setInputEnabled(false); //禁止修改地址
            confirmButton.setText("準備叫車");

        }

        confirmButton.setText("確定叫車");



        // Each description label is filled only when its extra is non-empty and is otherwise
        // hidden; travelMemoText keeps its layout text when TravelMemo is empty.
        if (!destArg.equals(""))
            destText.setText(destArg);
        else
            destText.setVisibility(View.GONE);

        if (!carTypeArg.equals(""))
            carTypeText.setText("車型:" + carTypeArg);
        else
            carTypeText.setVisibility(View.GONE);

        if (!carArg.equals(""))
            carKindText.setText("車種:" + carArg);
        else
            carKindText.setVisibility(View.GONE);
        if (!feeArg.equals(""))
            feeText.setText(feeArg);
        else
            feeText.setVisibility(View.GONE);

        if (!travelMemo.equals(""))
            travelMemoText.setText(travelMemo);

        memoEdit.addTextChangedListener(new ForbiddenCharWatcher(context, memoEdit));

        addressMemoText.setText(custAddrMemo);

        // The County extra may list several counties separated by ';'; the first is shown on the
        // button and all go into countyList for checking map results.
        String[] combinedCountyArray = countyArg.split("\\;");


        countyButton.setText(combinedCountyArray[0]);
        for (String s : combinedCountyArray)
            countyList.add(s);

        // Towns are split the same way; the first one becomes the button text.
        if (!townArg.equals("")) {
            String[] combinedTownArray = townArg.split("\\;");
            for (String s : combinedTownArray)
                townList.add(s);

            if (townList.size() >= 1)
                townButton.setText((String) townList.get(0));
        }

        // County and town are locked here; the town button is re-enabled below only when at least
        // two towns are available.
        countyButton.setEnabled(false);
        townButton.setEnabled(false);

        // In mode "1" the town list is replaced by the distinct towns of the shown county from the
        // Town table, ordered by ID, with single quotes in the county doubled for the SQL literal.
        // The town already on the button is kept even if the query's first town differs.
        if (allowInputAddress.equals("1")) {
            database = PostOfficeDbHelper.getDatabase(context);
            String selectedCounty = countyButton.getText().toString();

            String sql = "SELECT DISTINCT Town FROM Town WHERE County='" + countyButton.getText().toString().replace("'", "''") + "' ORDER BY ID";
            townList = queryStrings(database, sql);
            NetworkService.log("SQL",sql);
            for(Object t : townList) {
                String _town = (String)t;
                NetworkService.log(selectedCounty,_town);
            }
        }

        if (townList.size() >= 2)
            townButton.setEnabled(true);

        // Keeps the previously selected services (NetworkService.selectedShuttleService,
        // ';'-separated) that this travel code offers, in the saved order. Saved "A;B;X" with
        // offers A and B gives "A;B".
        String selectedShuttles = "";
        String[] selectedShuttleList = NetworkService.selectedShuttleService.split(";");
        for (String s : selectedShuttleList) {
            s = s.trim();

            if (s.equals("")) continue;
            for (String t : shuttleServices) {
                if (t.equals(s)) {
                    selectedShuttles += s + ";";
                    break;
                }
            }
        }
        if(selectedShuttles.endsWith(";")) selectedShuttles = selectedShuttles.substring(0,selectedShuttles.length()-1);

        taxiServiceText.setText(selectedShuttles);

        // The special notices saved in NetworkService are filtered against shuttleNotices the same
        // way.
        String selectedShuttleNotices = "";
        String[] selectedShuttleNoticeList = NetworkService.selectedSpecialNotice.split(";");
        for (String s : selectedShuttleNoticeList) {
            s = s.trim();

            if (s.equals("")) continue;

            for (String t : shuttleNotices) {

                if (t.equals(s)) {
                    selectedShuttleNotices += s + ";";
                    break;
                }
            }

        }
        if(selectedShuttleNotices.endsWith(";")) selectedShuttleNotices = selectedShuttleNotices.substring(0,selectedShuttleNotices.length()-1);

        specialNoticeText.setText(selectedShuttleNotices);

        setupListeners();

    }
    /**
     * Attaches the handlers for town, street, lane, reservation, confirm, cancel, services,
     * notices, payment, fleet and map, builds the payment and fleet lists from NetworkService, and
     * finally applies the saved payment and fleet defaults from SystemSetup. It must run after
     * initViews has filled the lists and argument fields.
     */
    private void setupListeners() {
        // Position 0 opens a free-text dialog and position 1 is a blank entry that clears the
        // lane; the remaining entries are preset values.
        String[] _laneItems = new String[]{"自行輸入", "", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
        List laneItems = new ArrayList();

        for (int i = 0; i < _laneItems.length; i++) {
            laneItems.add(_laneItems[i]);
        }

        // Choosing a town clears the street, because the street list is looked up per county and
        // town.
        townButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                ArrayAdapter townListAdapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, townList);

                builder.setTitle("區/鄉/鎮");
                builder.setAdapter(townListAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        String selectedTown = (String)townListAdapter.getItem(position);
                        townButton.setText(selectedTown);
                        streetButton.setText("");
                    }
                });
                builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });

        // Reloads the streets of the current county and town from the Address table each time it
        // opens, then inserts the free-text entry at position 0, so position 0 never maps to a
        // database street.
        streetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                database = PostOfficeDbHelper.getDatabase(context);
                String sql = "SELECT DISTINCT Street FROM Address WHERE County='"+countyButton.getText().toString().replace("'", "''")+"' AND Town='"+townButton.getText().toString().replace("'", "''")+"' ORDER BY Street";
                streetList = queryStrings(database, sql);
                streetList.add(0,"自行輸入");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                final ArrayAdapter streetListAdapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, streetList);

                builder.setAdapter(streetListAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        if (position == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater factory = LayoutInflater.from(context);
                            final View listViewLayout = factory.inflate(R.layout.simpleedit_dialog, null);
                            builder.setView(listViewLayout);
                            final EditText txt = (EditText)listViewLayout.findViewById(R.id.editText);
                            txt.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Parentheses are stripped as they are typed because
                                    // sendDispatchOrder splits the address on '(' to separate the
                                    // memo. setText fires this watcher again, but the cleaned text
                                    // has nothing left to strip, so the second pass changes
                                    // nothing.
                                    String[] forbidArray = {"(", ")"};
                                    String value = txt.getText().toString();
                                    boolean hasCross = false;
                                    String forbidString = "";
                                    for (String f : forbidArray) {
                                        if (value.indexOf(f) != -1) {
                                            // The backslash escapes ( or ) so that replaceAll
                                            // treats it as a literal character rather than a regex
                                            // group.
                                            value = value.replaceAll("\\" + f, "");
                                            forbidString += f + " ";
                                            hasCross = true;
                                        }
                                    }

                                    if(hasCross) {
                                        txt.setText(value);
                                        txt.setSelection(txt.getText().length());
                                        Toast.makeText(context,"輸入內容不得包含有"+forbidString+"符號。", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });
                            txt.setMaxLines(1);

                            builder.setTitle("請輸入路名");
                            txt.setHint("路名結尾須為  路/街/大道");
                            builder.setPositiveButton(R.string.textConfirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    //路名結尾須為 路/街/大道，否則清空路名並顯示錯誤訊息
                                    String cutWord = txt.getText().toString().replaceAll("\\(","").replaceAll("\\)","");

                                    if(cutWord.endsWith("路")||cutWord.endsWith("街")||cutWord.endsWith("大道")) {

                                        streetButton.setText(txt.getText().toString());
                                    } else {
                                        streetButton.setText("");
                                        Toast.makeText(context,"路名輸入錯誤，請重新操作。", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            streetButton.setText((String) streetListAdapter.getItem(position));
                        }
                    }
                });
                builder.setTitle("請選擇路名或自行輸入");
                builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });

                builder.show();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Checks a required reservation first, then builds the address text from the filled parts,
        // then dispatches either through AddressLocateThread or directly with the Lat/Lon extras.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {

                    // Only a positive reservationMins makes a reservation mandatory. An empty time
                    // text leaves d null and isOutTime true, so the user sees only the lead-time
                    // message.
                    if(reservationMins>0) {
                        String reservation = reservationTimeText.getText().toString();
                        Date dtNow = new Date();
                        Date d = null;
                        boolean isOutTime = true;
                        if (!reservation.equals("")) {
                            SimpleDateFormat sdfdatetime = new SimpleDateFormat();
                            sdfdatetime.applyPattern("yyyy/MM/dd HH:mm");
                            d = sdfdatetime.parse(reservation);
                            isOutTime = false;

                            if(reservationMins>0) {
                                Calendar r = Calendar.getInstance();
                                r.setTime(d);

                                long ms = Calendar.getInstance().getTimeInMillis() ;
                                long reservationInterval = Math.abs(ms - r.getTimeInMillis());

                                // The same rule as in showTimePickerDialog, applied again because
                                // time passes between picking and confirming: a 10:31 pick with a
                                // 30-minute limit fails once the clock reaches 10:01.
                                if (reservationInterval <= reservationMins*60*1000) {
                                    isOutTime = true;

                                }

                            }
                        }

                        if(d==null || d.before(dtNow) || isOutTime) {
                            NetworkService.log("date","isBefore");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("通知");
                            String msg = "";
                            if (d!=null && d.before(dtNow))
                                msg += "預約時間必須為未來時間";

                            if (isOutTime) {
                                if (!msg.equals("")) msg += "\n";
                                msg += "限制前"+String.valueOf(reservationMins)+"分鐘預約";
                            }
                            msg+="。";
                            builder.setMessage(msg);
                            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reservationCheckBox.setChecked(false);
                                    reservationTimeText.setText("");
                                }
                            });
                            // As in the picker dialogs, only delete and digit keys pass, so Back
                            // does not close this notice.
                            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                public boolean onKey(DialogInterface arg0, int keycode,
                                                     KeyEvent event) {
                                    if (keycode == KeyEvent.KEYCODE_DEL
                                            || (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9))
                                        return false;
                                    else
                                        return true;
                                }
                            });
                            AlertDialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            return;
                        }
                    }

                    String buttonText = confirmButton.getText().toString();
                    String county = countyButton.getText().toString().trim();
                    String town = townButton.getText().toString().trim();
                    String street = streetButton.getText().toString().trim();
                    String paix = laneButton.getText().toString();
                    String alley = alleyEdit.getText().toString();
                    String subAlley = subAlleyEdit.getText().toString();
                    String number = numberEdit.getText().toString();
                    String memo = memoEdit.getText().toString();
                    // Parts are joined without separators in county, town, street, lane, alley
                    // with 巷, sub-alley with 弄 and number with 號 order; blank parts are skipped
                    // and the lane text is appended as it is.
                    String addr = "";
                    if (county.length() > 0)
                        addr += county;
                    if (town.length() > 0)
                        addr += town;
                    if (street.length() > 0)
                        addr += street;
                    if (paix.trim().length() > 0)
                        addr += paix;
                    if (alley.trim().length() > 0)
                        addr += alley + "巷";
                    if (subAlley.trim().length() > 0)
                        addr += subAlley + "弄";
                    if (number.trim().length() > 0)
                        addr += number + "號";

                    // Editable modes need a town and either a street or an alley. Geocoding then
                    // runs on AddressLocateThread, which attaches the memo itself.
                    if (allowInputAddress.equals("1")||allowInputAddress.equals("2")) { //任意輸入

                        if (town.trim().equals("")) {
                            Toast.makeText(context, "請輸入區/鄉/鎮。", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(street.trim().equals("") && alley.trim().equals("")) {
                            Toast.makeText(context, "請輸入路名。", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Thread thread = new AddressLocateThread(context, addr, memo);
                        thread.start();

                    } else {
                        // The locked mode sends the coordinates given by the caller; without both
                        // Lat and Lon extras nothing happens. The memo goes in parentheses so
                        // sendDispatchOrder can split it off again.
                        if (extras != null && extras.containsKey("Lat") && extras.containsKey("Lon")) {
                            String Lat = extras.getString("Lat");
                            String Lon = extras.getString("Lon");

                            double lat = Double.parseDouble(Lat);
                            double lon = Double.parseDouble(Lon);

                            LatLng latLng = new LatLng(lat,lon);

                            if(memo.length()>0) {

                                addr += "(" + memo + ")";
                            }
                            sendDispatchOrder(context, addr, latLng);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // Same multi-select pattern as showPaymentDialog, over shuttleServices, but with no
        // fallback: confirming with nothing checked leaves taxiServiceText empty, and
        // sendDispatchOrder then omits TaxiService.
        taxiServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                List items = new ArrayList();
                for (String s : shuttleServices) {
                    if (s.equals("")) continue;

                    String[] selectedShuttleList = taxiServiceText.getText().toString().split(";");
                    boolean isSelected = false;
                    for (String t : selectedShuttleList) {
                        if (s.equals(t)) {
                            isSelected = true;
                            break;
                        }
                    }

                    SelectableItem item = new SelectableItem(s);
                    item.setSelected(isSelected);
                    items.add(item);
                }

                if(items.size()==0) {
                    Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater factory = LayoutInflater.from(context);
                //取得xml檔listview
                final View theView = factory.inflate(R.layout.listview_checkboxes, null);
                ListView serviceListView = (ListView) theView.findViewById(R.id.listView);
                builder.setView(theView);
                builder.setTitle("請選擇服務類型");

                CheckableItemAdapter adapter = new CheckableItemAdapter(context, items);
                serviceListView.setAdapter(adapter);
                serviceListView.setBackgroundColor(Color.WHITE);

                serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ItemViewHolder holder = (ItemViewHolder)view.getTag();
                        CheckBox checkBox = holder.getCheckBox();
                        SelectableItem selectableItem = (SelectableItem) checkBox.getTag();
                        boolean isSelected = !selectableItem.isSelected();

                        checkBox.setChecked(isSelected);
                        selectableItem.setSelected(isSelected);
                    }
                });

                builder.setPositiveButton(R.string.textConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        String result = "";
                        for (Object i : items) {
                            SelectableItem item = (SelectableItem) i;
                            String label = item.getText().trim();

                            if(item.isSelected() && !label.equals("")) {
                                result += item.getText() + ";";
                            }
                        }

                        if(result.endsWith(";")) result = result.substring(0,result.length()-1);
                        taxiServiceText.setText(result);
                    }
                });
                builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Mirror of the services dialog for shuttleNotices and specialNoticeText; an empty result
        // drops SpecialNotice from the command.
        specialNoticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                List items = new ArrayList();
                for (String s : shuttleNotices) {

                    if (s.equals("")) continue;
                    String[] selectedShuttleNoticeList = specialNoticeText.getText().toString().split(";");
                    boolean isSelected = false;
                    for (String t : selectedShuttleNoticeList) {

                        if (s.equals(t)) {
                            isSelected = true;
                            break;
                        }
                    }

                    SelectableItem item = new SelectableItem(s);
                    item.setSelected(isSelected);
                    items.add(item);
                }

                if(items.size()==0) {
                    Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater factory = LayoutInflater.from(context);
                //取得xml檔listview
                final View theView = factory.inflate(R.layout.listview_checkboxes, null);
                ListView serviceListView = (ListView) theView.findViewById(R.id.listView);
                builder.setView(theView);
                builder.setTitle("請選擇特別交代事項");

                CheckableItemAdapter adapter = new CheckableItemAdapter(context, items);
                serviceListView.setAdapter(adapter);
                serviceListView.setBackgroundColor(Color.WHITE);

                serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ItemViewHolder holder = (ItemViewHolder)view.getTag();
                        CheckBox checkBox = holder.getCheckBox();
                        SelectableItem selectableItem = (SelectableItem) checkBox.getTag();
                        boolean isSelected = !selectableItem.isSelected();

                        checkBox.setChecked(isSelected);
                        selectableItem.setSelected(isSelected);
                    }
                });

                builder.setPositiveButton(R.string.textConfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        String result = "";
                        for (Object i : items) {
                            SelectableItem item = (SelectableItem) i;
                            String label = item.getText().trim();

                            if(item.isSelected() && !label.equals("")) {
                                result += item.getText() + ";";
                            }
                        }

                        if(result.endsWith(";")) result = result.substring(0,result.length()-1);
                        specialNoticeText.setText(result);
                    }
                });
                builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Lane text typed in the free-text dialog is taken as entered, without the ending check
        // applied to street names.
        laneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final ArrayAdapter laneListAdapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, laneItems);

                builder.setAdapter(laneListAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();

                        if (position == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater factory = LayoutInflater.from(context);
                            final View listViewLayout = factory.inflate(R.layout.simpleedit_dialog, null);
                            builder.setView(listViewLayout);
                            final EditText txt = (EditText)listViewLayout.findViewById(R.id.editText);
                            txt.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    String[] forbidArray = {"(", ")"};
                                    String value = txt.getText().toString();
                                    boolean hasCross = false;
                                    String forbidString = "";
                                    for (String f : forbidArray) {
                                        if (value.indexOf(f) != -1) {
                                            value = value.replaceAll("\\" + f, "");
                                            forbidString += f + " ";
                                            hasCross = true;
                                        }
                                    }

                                    if(hasCross) {
                                        txt.setText(value);
                                        txt.setSelection(txt.getText().length());
                                        Toast.makeText(context,"輸入內容不得包含有"+forbidString+"符號。", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });
                            txt.setMaxLines(1);

                            builder.setTitle("請輸入段");
                            txt.setHint("ex:一");
                            builder.setPositiveButton(R.string.textConfirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String text = txt.getText().toString();

                                    laneButton.setText(text);
                                }
                            });
                            builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            laneButton.setText((String) laneListAdapter.getItem(position));
                        }
                    }
                });
                builder.setTitle("段");

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        // Checking the box starts the date and then time dialogs; unchecking only clears the time
        // text.
        reservationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(reservationCheckBox.isChecked())
                    showDatePickerDialog();
                else
                    reservationTimeText.setText("");

            }
        });

        // Payment entries are separated by '|' and their fields by a backtick, and only the first
        // field of each is used: "A`x|B`y" gives A and B, with A shown first. Without any method
        // the row is INVISIBLE, keeping its space, and the button gets no click handler.
        paymentLayout = (LinearLayout)findViewById(R.id.feeLayout);
        paymentButton = (Button)findViewById(R.id.paymentButton);
        if(!NetworkService.paymentMethod.equals("")) {

            String[] paymentList = NetworkService.paymentMethod.split("\\|");
            for(String p : paymentList) {
                String[] paymentData = p.split("\\`");

                if(paymentData[0].equals("")) continue;
                paymentMethods.add(paymentData[0]);
            }

            if(paymentMethods.size()>0) {
                paymentLayout.setVisibility(View.VISIBLE);
                String paymentHint = (String)paymentMethods.get(0);
                paymentButton.setText(paymentHint);
                paymentButton.setText(paymentHint);

                paymentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new ClickFeedbackTask(v).start();
                        showPaymentDialog();

                    }
                });

            } else {
                paymentLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            paymentLayout.setVisibility(View.INVISIBLE);
        }

        // Names are de-duplicated. The phone suffix is added only when there are several fleets
        // and the phone contains a space. With a single fleet the row is hidden, but its name is
        // still sent.
        fleetLayout = (LinearLayout)findViewById(R.id.fleetLayout);
        fleetButton = (Button)findViewById(R.id.fleetButton);
        List l = NetworkService.fleetInfoList;

        fleetNames.clear();
        for(Object i : l) {
            FleetInfo info = (FleetInfo) i;
            String name = info.getName();
            if(l.size()>1) {
                String detail = info.getPhone();
                if(detail.indexOf(" ")!=-1) {
                    detail = detail.substring(0,detail.indexOf(" "));
                    name+=fleetSeparator+detail;
                }
            }
            if(!fleetNames.contains(name)) fleetNames.add(name);
        }

        if(fleetNames.size()>0) {
            fleetButton.setText((String)fleetNames.get(0));
            fleetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new ClickFeedbackTask(v).start();
                    ArrayAdapter listAdapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, fleetNames);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("請選擇");
                    builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {

                            String selected = (String) fleetNames.get(position);

                            // The position indexes the same list, so only an empty name falls back
                            // to the first fleet.
                            if(selected.equals("") || !fleetNames.contains(selected)) {

                                if (fleetNames.size() > 0) {
                                    selected = (String)fleetNames.get(0);
                                    fleetButton.setText(selected);
                                } else {
                                    fleetButton.setText("");
                                }
                            } else {
                                fleetButton.setText(selected);
                            }
                        }
                    });
                    builder.show();
                }
            });
            if(fleetNames.size()==1) {
                fleetLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            fleetLayout.setVisibility(View.INVISIBLE);
        }

        // The pull-down arrow is shown only when there is more than one choice to pick from.
        try {
            Drawable pullDownImage = ContextCompat.getDrawable(context, R.drawable.pull_down_arrow);
            if (paymentMethods.size() > 1) {
                paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, pullDownImage, null);

            } else {
                paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            }
            if (fleetNames.size() > 1) {
                fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, pullDownImage, null);

            } else {
                fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            }

        } catch (Exception e) {

        }

        mapButton.setText("地圖\n定位");
        mapButton.setTextColor(Color.WHITE);

        // The map button is available only in the editable modes "1" and "2".
        if (allowInputAddress.equals("1")||allowInputAddress.equals("2"))
            mapButton.setVisibility(View.VISIBLE);
        else
            mapButton.setVisibility(View.GONE);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Locating runs on a new thread; the progress dialog, the activity start and the
                // dismissal are posted to handler.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ProgressDialogRunnable _r = new ProgressDialogRunnable(context, "請稍後", "正在進行定位。");

                        handler.post(_r);

                        LatLng latLng = null;

                        String county = countyButton.getText().toString().trim();
                        String town = townButton.getText().toString().trim();
                        String street = streetButton.getText().toString().trim();
                        String paix = laneButton.getText().toString();
                        String alley = alleyEdit.getText().toString();
                        String subAlley = subAlleyEdit.getText().toString();
                        String number = numberEdit.getText().toString();
                        String memo = memoEdit.getText().toString();


                        String addr = "";
                        if (county.length() > 0)
                            addr += county;
                        if (town.length() > 0)
                            addr += town;
                        if (street.length() > 0)
                            addr += street;
                        if (paix.trim().length() > 0)
                            addr += paix;
                        if (alley.trim().length() > 0)
                            addr += alley + "巷";
                        if (subAlley.trim().length() > 0)
                            addr += subAlley + "弄";
                        if (number.trim().length() > 0)
                            addr += number + "號";

                        // The memo is appended in parentheses and passed on as Addr to
                        // MapDragActivity.
                        if (memo.length() > 0)
                            addr += "(" + memo + ")";

                        // With no street the Lat/Lon extras are used if both are set; otherwise
                        // latLng stays null and the error message is shown. With a street, the
                        // full text including the memo is geocoded.
                        if (street.trim().equals("")) {
                            if (!lonArg.equals("") && !latArg.equals("")) {
                                double lat = Double.parseDouble(latArg);
                                double lon = Double.parseDouble(lonArg);
                                latLng = new LatLng(lat, lon);
                            }
                        } else {
                            AddressGeocoder addressGeocoder = new AddressGeocoder(context, addr);
                            latLng = addressGeocoder.resolveLatLng();
                        }

                        if (latLng != null) {

                            final String addressText = addr;
                            final LatLng target = latLng;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();

                                    intent.setClass(context, MapDragActivity.class);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("Addr", addressText);
                                    bundle.putString("Lat", String.valueOf(target.latitude));
                                    bundle.putString("Lon", String.valueOf(target.longitude));
                                    intent.putExtras(bundle);
                                    // The result comes back to onActivityResult with the same
                                    // requestCode.
                                    openActivity(intent, requestCode);
                                }
                            });

                        } else {
                            showMessage("請確認地址是否有誤。");
                        }

                        // Posted in both branches, so the progress dialog is dismissed whether or
                        // not a location was found.
                        handler.post(dismissProgressRunnable);

                    }
                });
                thread.start();
            }
        });

        SharedPreferences defaultSystemSettings = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE);

        defaultCarType = defaultSystemSettings.getString("CarType", "");
        defaultService = defaultSystemSettings.getString("Service", "");

        defaultPaymentMethod = defaultSystemSettings.getString("PaymentMethod","");
        defaultFleet = defaultSystemSettings.getString("DefaultFleet", "");

        // Keeps the saved methods that are still offered, in saved order, joined with ';'. Saved
        // "B;Z" with offers A and B gives "B"; when none match, the first method stays on the
        // button.
        if(!defaultPaymentMethod.equals("")) {
            String defaultPaymentMethods = "";
            for(String m : defaultPaymentMethod.split(";")) {
                if(m.equals("")) continue;
                if(paymentMethods.contains(m)) {
                    if(!defaultPaymentMethods.equals("")) defaultPaymentMethods+=";";
                    defaultPaymentMethods+=m;
                }
            }
            if(!defaultPaymentMethods.equals("")) {
                paymentButton.setText(defaultPaymentMethods);
                paymentButton.setTag(defaultPaymentMethods);
            }
        }

        // Picks the first fleet label equal to the saved fleet or starting with it plus
        // fleetSeparator, so a saved bare name also matches a label carrying the phone suffix.
        if(!defaultFleet.equals("")) {

            for(Object i : fleetNames) {
                String item = (String)i;
                if(item.equals(defaultFleet) || item.startsWith(defaultFleet + fleetSeparator)) {
                    fleetButton.setText(item);
                    break;
                }
            }
        }

    }

    /**
     * Handles the MapDragActivity result for requestCode. AddrArray, when present, holds county,
     * town, street, lane, alley, sub-alley and number at indexes 0 to 6. A county or town outside
     * countyList or townList is reported and nothing changes, mapLatLng included; otherwise the
     * fields are filled and the returned Lat/Lon become mapLatLng.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent i) {
        if (req == requestCode && res == RESULT_OK) {

            Bundle extra = i.getExtras();
            if (extra != null) {

                String lon = "";
                String lat = "";
                String addr = "";
                String[] addrArray = null;
                String addrMemo = "";
                if (extra.containsKey("Lon"))
                    lon = extra.getString("Lon");
                if (extra.containsKey("Lat"))
                    lat = extra.getString("Lat");
                if (extra.containsKey("Addr"))
                    addr = extra.getString("Addr");

                if (extra.containsKey("AddrArray")) {
                    addrArray = extra.getStringArray("AddrArray");
                }

                if (extra.containsKey("AddrMemo")) {
                    addrMemo = extra.getString("AddrMemo");
                }

                if (addrArray != null) {
                    String reCounty = addrArray[0];
                    String reTown = addrArray[1];
                    String reStreet = addrArray[2];
                    String rePaix = addrArray[3];
                    String reAlley = addrArray[4];
                    String reSubAlley = addrArray[5];
                    String reNumber = addrArray[6];
                    if (countyList.contains(reCounty) && townList.contains(reTown)) {
                        // Lane gets 段 appended unless it is empty or already ends with it, so "三"
                        // becomes "三段".
                        if (!rePaix.equals("")) {
                            if (!rePaix.endsWith("段"))
                                rePaix += "段";
                        }

                        countyButton.setText(reCounty);
                        townButton.setText(reTown);
                        streetButton.setText(reStreet);
                        laneButton.setText(rePaix);
                        alleyEdit.setText(reAlley);
                        subAlleyEdit.setText(reSubAlley);
                        numberEdit.setText(reNumber);
                        if (!addrMemo.equals("")) {
                            memoEdit.setText(addrMemo);
                        }
                    } else {
                        String msg = "";
                        msg += addr + "\n";
                        if (!countyList.contains(reCounty))
                            msg += "縣/市";
                        if (!townList.contains(reTown)) {
                            if (!msg.equals(""))
                                msg += ",";
                            msg += "鄉鎮市區";
                        }
                        msg += "不適用此方案";
                        showMessage(msg);
                        return;
                    }
                }
                // Also reached when AddrArray is absent, so a result carrying only coordinates
                // still sets mapLatLng.
                if (!lat.equals("") && !lon.equals("")) {
                    double latitude = Double.parseDouble(lat);
                    double longitude = Double.parseDouble(lon);
                    mapLatLng = new LatLng(latitude, longitude);
                    NetworkService.log("mapLatlng",lat+","+lon);
                }

            }

        }
        super.onActivityResult(req, res, i);
    }

    /**
     * setContentView must come before initViews, whose findViewById calls need the inflated
     * layout; initActivity runs in between.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_call);
        initActivity();
        initViews();
    }

    /**
     * Resolves coordinates for the typed address away from the click handler: it uses mapLatLng
     * from a map pick when present, otherwise AddressGeocoder. The result is posted back to
     * handler, which dispatches with the memo attached again in parentheses or shows a warning.
     */
    class AddressLocateThread extends Thread {

        BaseActivity context;
        String address = "";
        String addressMemo = "";

        public AddressLocateThread(BaseActivity context, String address, String memo) {
            this.context = context;
            this.address = address;
            this.addressMemo = memo;
            NetworkService.log("Addr", address);
        }

        @Override
        public void run() {

            ProgressDialogRunnable _r = new ProgressDialogRunnable(context, "請稍後", "正在進行定位。");

            handler.post(_r);
            LatLng latLng = mapLatLng;
            if (latLng == null) {
                AddressGeocoder addressGeocoder = new AddressGeocoder(context, address);
                latLng = addressGeocoder.resolveLatLng();
            }

            final LatLng finalLatLng = latLng;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (finalLatLng != null) {
                        // The memo is put back in parentheses so sendDispatchOrder can split it
                        // off as AddrMemo.
                        sendDispatchOrder(context, addressMemo.length() > 0 ? address + "(" + addressMemo + ")" : address, finalLatLng);
                    } else {
                        showMessage(R.drawable.ic_warning, "無法辨識的地址,請確認地址是否有誤。");
                    }
                }
            });
            // Posted after the result runnable, so with the handler running posts in order the
            // progress dialog is dismissed after the dispatch or warning has been handled.
            handler.post(dismissProgressRunnable);
        }

    }

}
