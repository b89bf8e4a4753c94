/*
 * Shows the user's saved payment cards and handles the server replies for the card list, card
 * removal, default-card setting and payment history. loadAllCards clears the list and sends the
 * card-list request; onResume calls it, so the list reloads each time the screen comes back.
 * parseResponse splits a reply into records, strips and decrypts each one, and collects
 * caret-separated Key=Value pairs into locals. It then acts on the sub-act: it fills the card
 * adapter, shows a result dialog whose confirm reloads the cards, or shows a history dialog. It
 * returns a Bundle whose isBreak flag tells the caller whether the reply was consumed.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.TransactionListAdapter;

import app.util.AesCipher;
import app.util.TagClickListener;
import app.util.ClickFeedbackTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

import app.adapter.CreditCardAdapter;

import java.util.ArrayList;
import java.util.List;

public class DirectPayAllCardActivity extends BaseActivity {
    ListView listView = null;
    Button addCardButton = null;
    Button historyButton = null;

    /**
     * The adapter is dropped first so old cards vanish while the request is pending; the request
     * uses the same caret-separated Key=Value layout that parseResponse reads back.
     */
    private void loadAllCards() {
        listView.setAdapter(null);
        String data = "%Act=TapPay^SubAct=DirectPay_GetAllCardInfo$";
        RequestTask request = new RequestTask(context, data, "請稍後", "查詢中...");
        request.start();
    }

    /**
     * Closes the wait dialog for fromSubAct before parsing, so it is closed whatever the outcome.
     * isBreak comes back true only when the reply's act equals fromAct and is the expected act
     * with a sub-act handled below; any exception yields false.
     */
    @Override
    public Bundle parseResponse(String response, String fromAct, String fromSubAct, boolean isRequest) {
        //log
        NetworkService.log("ActKey", fromAct);
        closeWaitDialog(fromSubAct);

        Bundle args = new Bundle();

        try {
            //init
            String act = "";
            String subAct = "";
            String result = ""; // success: 0
            String reason = "";
            String rows = "";
            String lastFour = "";

            //list
            String jobList = "";
            List jobs = new ArrayList();

            //list2
            String recordList = "";

            // Each record has startMarker removed (replaceAll treats it as a regular expression)
            // before decryption.
            String[] items = response.split(recordSeparator);

            // The stop check runs before each record, so the record that set act is parsed fully.
            // Example: with fromAct X and records whose acts are Y, X and Z, the first two are
            // parsed and the third is skipped.
            for (String item : items) {
                //check break
                if (!fromAct.equals("") && act.equals(fromAct)) {
                    //read data completed
                    break;
                }

                //decrypt
                item = item.replaceAll(startMarker, "");
                String rawData = AesCipher.decrypt(item, null);

                //log
                NetworkService.log("Read", rawData);

                //values
                String[] values = rawData.split("\\^");
                // The key is the text before the first '=' and the value is everything after it,
                // so "Reason=a=b" gives Reason = "a=b". Pairs without '=' are ignored, and a later
                // duplicate key overwrites an earlier one.
                for(String valueString : values) {
                    int equalPos = valueString.indexOf("=");
                    if(equalPos != -1) {
                        String[] keySet = {valueString.substring(0, equalPos), valueString.substring(equalPos+1)};
                        if (keySet[0].equals("Act")) {
                            act = keySet[1];
                        } else if (keySet[0].equals("Result")) {
                            result = keySet[1];
                        } else if (keySet[0].equals("Reason")) {
                            reason = keySet[1];
                        } else if (keySet[0].equals("Fleet")) {
                            //not use
                        } else if (keySet[0].equals("CallNo")) {
                            //not use
                        } else if (keySet[0].equals("VehicleID")) {
                            //not use
                        } else if (keySet[0].equals("JobID")) {
                            //not use
                        } else if (keySet[0].equals("IsReserve")) {
                            //not use
                        } else if (keySet[0].equals("Rows")) {
                            //get jobs count
                            rows = keySet[1];
                        } else if (keySet[0].equals("AppointDT")) {
                            //not use
                        } else if (keySet[0].equals("RspExpectMins")) {
                            //not use
                        } else if (keySet[0].equals("PnrName")) {
                            //not use
                        } else if (keySet[0].equals("PnrTitle")) {
                            //not use
                        } else if (keySet[0].equals("PnrCompany")) {
                            //not use
                        } else if (keySet[0].equals("Email")) {
                            //not use
                        } else if (keySet[0].equals("LastFour")) {
                            lastFour = keySet[1];
                        } else if (keySet[0].equals("JobList")) {
                            jobList = keySet[1];

                            //parse orders list
                            String[] jobStringArray = null;
                            // Rows must appear before JobList in the reply. Otherwise parseInt on
                            // "" throws, and the catch block reports the reply as not handled.
                            if (Integer.parseInt(rows) >= 1) {
                                jobStringArray = jobList.split("\\*");

                                for (String job : jobStringArray) {
                                    Bundle info = new Bundle();

                                    // Job fields are separated by '|' and each key from its value
                                    // by '`', so "A`1|B`2" gives A=1 and B=2; fields with no '`'
                                    // are skipped.
                                    String[] jobItems = job.split("\\|");
                                    for (String jobItem : jobItems) {
                                        String[] jobKeys = jobItem.split("\\`");
                                        if (jobKeys.length >= 2) {
                                            info.putString(jobKeys[0], jobKeys[1]);
                                        }
                                    }

                                    //add to array
                                    jobs.add(info);
                                }
                            }
                        } else if (keySet[0].equals("BlackList")) {
                            //not use
                        } else if (keySet[0].equals("RecordList")) {
                            recordList = keySet[1];
                        } else if (keySet[0].equals("Shuttle")) {
                            //not use
                        } else if (keySet[0].equals("ShuttleService")) {
                            //not use
                        } else if (keySet[0].equals("ShuttleSpecialNotice")) {
                            //not use
                        } else if (keySet[0].equals("MTPInfoList")) {
                            //not use
                        } else if (keySet[0].equals("CarColor")) {
                            //not use
                        } else if (keySet[0].equals("CarModel")) {
                            //not use
                        } else if (keySet[0].equals("CarBrand")) {
                            //not use
                        } else if (keySet[0].equals("Driver1PicURL")) {
                            //not use
                        } else if (keySet[0].equals("CarPicURL")) {
                            //not use
                        } else if (keySet[0].equals("License1PicURL")) {
                            //not use
                        } else if (keySet[0].equals("Amount")) {
                            //not use
                        } else if (keySet[0].equals("SubAct")) {
                            subAct = keySet[1];
                        } else if (keySet[0].equals("TPMerchantID")) {
                            //not use
                        } else if (keySet[0].equals("AndroidMerchantPKey")) {
                            //not use
                        } else if (keySet[0].equals("AppOSMerchantID")) {
                            //not use
                        } else if (keySet[0].equals("PayConfirmNo")) {
                            //not use
                        }
                    }
                }
            }

            // stays true only when the requested act was answered and handled
            boolean isBreak = act.equals(fromAct);
            // With an empty fromAct the reply is still handled whatever act it carried. isBreak
            // then starts true only if act is also empty, and the else branch turns it false, so
            // an empty fromAct always returns false.
            if (fromAct.equals("") || isBreak) {
                if (act.equals("TapPay")){
                    if (subAct.equals("DirectPay_GetAllCardInfo")) {
                        final List cards = new ArrayList();
                        // Cards are '*'-separated records of '|'-separated key`value fields. Pairs
                        // with an empty key or value are dropped, and so are records left with
                        // nothing. An empty recordList splits to one empty record, giving zero
                        // cards and the no-card message.
                        for (String record : recordList.split("\\*")) {
                            Bundle info = new Bundle();

                            String[] recordItems = record.split("\\|");
                            for (String recordItem : recordItems) {
                                String[] recordKeys = recordItem.split("\\`");
                                if (recordKeys.length >= 2) {
                                    String key = recordKeys[0];
                                    String value = recordKeys[1];
                                    if (!key.equals("") && !value.equals("")) {
                                        info.putString(key, value);
                                    }
                                }
                            }

                            if (info.keySet().size() > 0) {
                                cards.add(info);
                            }
                        }
                        // List view changes run through runOnUiThread; the item click listener is
                        // cleared along with the new adapter.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CreditCardAdapter adapter = new CreditCardAdapter(context, cards);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(null);

                                if(cards.size() == 0) {
                                    showMessage(R.drawable.ic_chat_error, "尚未綁卡", "若要使用請由下方新增信用卡", null);
                                }
                            }
                        });
                    } else if (subAct.equals("DirectPay_RemoveCard")) {
                        // The server's reason is shown if present, otherwise a default; LastFour,
                        // when sent, is prepended on its own line. Example: LastFour 1234 and no
                        // reason give the last-four label with 1234 above the default success
                        // text.
                        if (result.equals("0")) {
                            //default message
                            if(reason.equals("")) {
                                reason = "移除成功。";
                            }
                            //add
                            if(!lastFour.equals("")) {
                                reason = "卡片末四碼  " + lastFour + "\n" + reason;
                            }
                            final String message = reason;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is emptied before the dialog, and confirming calls
                                    // loadAllCards, so cards reappear only after a fresh card-list
                                    // reply.
                                    listView.setAdapter(null);
                                    showConfirmDialog(R.drawable.ic_chat_ok, "", message, "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadAllCards();
                                        }
                                    });
                                }
                            });
                        } else {
                            //default message
                            if(reason.equals("")) {
                                // The failure path shows the warning icon and has no last-four
                                // prefix; confirming still reloads the list.
                                reason = "移除失敗。";
                            }
                            final String message = reason;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setAdapter(null);
                                    showConfirmDialog(R.drawable.ic_chat_warn, "", message, "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadAllCards();
                                        }
                                    });
                                }
                            });
                        }
                    }else if (subAct.equals("DirectPay_SetDefaultCard")) {
                        // Mirrors the remove branch: the same message building and reload on
                        // confirm, with its own default texts.
                        if (result.equals("0")) {
                            //default message
                            if(reason.equals("")) {
                                reason = "預設卡設定成功。";
                            }
                            //add
                            if(!lastFour.equals("")) {
                                reason = "卡片末四碼  " + lastFour + "\n" + reason;
                            }
                            final String message = reason;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setAdapter(null);
                                    showConfirmDialog(R.drawable.ic_chat_ok, "", message, "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadAllCards();
                                        }
                                    });
                                }
                            });
                        } else {
                            //default message
                            if(reason.equals("")) {
                                reason = "預設卡設定失敗。";
                            }
                            final String message = reason;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setAdapter(null);
                                    showConfirmDialog(R.drawable.ic_chat_warn, "", message, "", "確定", null, new TagClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            super.onClick(v);
                                            loadAllCards();
                                        }
                                    });
                                }
                            });
                        }
                    } else if (subAct.equals("DirectPay_GetPayRecords")) {
                        // Unlike the card list, empty keys or values are kept, and an empty
                        // recordList is skipped up front so no blank record is built.
                        List<Bundle> transactions = new ArrayList<>();
                        if (!recordList.equals("")) {
                            for (String record : recordList.split("\\*")) {
                                Bundle info = new Bundle();

                                String[] recordItems = record.split("\\|");
                                for (String recordItem : recordItems) {
                                    String[] recordKeys = recordItem.split("\\`");
                                    if (recordKeys.length >= 2) {
                                        info.putString(recordKeys[0], recordKeys[1]);
                                    }
                                }

                                if (info.keySet().size() > 0) {
                                    transactions.add(info);
                                }
                            }
                        }

                        if(transactions.size() > 0) {
                            final TransactionListAdapter adapter = new TransactionListAdapter(context, transactions);

                            // Both history dialogs are built on the main thread through
                            // handler.post rather than runOnUiThread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("交易記錄");
                                    builder.setAdapter(adapter, null);
                                    builder.setNegativeButton("關閉", null);
                                    builder.show();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("通知");
                                    builder.setMessage("無任何交易記錄");
                                    builder.setNegativeButton("關閉", null);
                                    builder.show();
                                }
                            });
                        }
                    } else {
                        // A sub-act not listed here reports isBreak false, so the caller treats
                        // the reply as unhandled.
                        isBreak = false;
                    }
                } else {
                    // An act other than the expected one also reports false, even when it equals
                    // fromAct.
                    isBreak = false;
                }
            }

            args.putBoolean("isBreak", isBreak);
            return args;
        }
        catch (Exception ex) {
            // Decrypt, split or number-parse failures all end here: the message is logged and
            // isBreak is forced to false.
            NetworkService.log("Ex", ex.getMessage());

            if(args.containsKey("isBreak")) {
                //remove prev
                args.remove("isBreak");
            }

            args.putBoolean("isBreak", false);
            return args;
        }
    }

    /**
     * Binds the views and button actions only; cards are loaded in onResume, which follows
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_list);
        initActivity();

        listView = (ListView) findViewById(R.id.cardListView);
        addCardButton = (Button) findViewById(R.id.addCardButton);
        historyButton = (Button) findViewById(R.id.historyButton);

        addCardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickFeedbackTask clickFeedbackTask = new ClickFeedbackTask(v);
                clickFeedbackTask.start();

                Intent intent = new Intent();
                intent.setClass(context, DirectPayBindCardActivity.class);
                // Opening the bind screen keeps this activity, so returning triggers onResume and
                // a reload that includes any new card.
                openActivity(intent, 0);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickFeedbackTask clickFeedbackTask = new ClickFeedbackTask(v);
                clickFeedbackTask.start();

                // The history screen gets the act and sub-act to request through its extras.
                Bundle bundle = new Bundle();
                bundle.putString("Act", "TapPay");
                bundle.putString("SubAct", "DirectPay_GetPayRecords");

                Intent intent = new Intent();
                intent.setClass(context, HistoryPayActivity.class);
                intent.putExtras(bundle);
                openActivity(intent, requestCode);

                // This activity is closed after opening history, so leaving history does not
                // return here.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, both on the first show and after returning from another screen.
        loadAllCards();
    }

    /**
     * Uses the same RequestTask pattern as loadAllCards, but with caller-supplied data and
     * wait-dialog texts.
     */
    public void sendRequest(String data, String title, String message) {
        RequestTask request = new RequestTask(context, data, title, message);
        request.start();
    }
}
