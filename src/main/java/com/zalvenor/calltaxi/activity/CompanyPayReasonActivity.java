/*
 * Keeps a user-editable list of payment reasons in a local PayReason table and shows their texts
 * in a list view. onCreate creates the table before the first refreshList, because loadReasons
 * needs it to read from. refreshList then reloads the rows on a worker thread through loadReasons.
 * loadReasons fills reasonIds in step with the texts it returns, so a list position maps to a row
 * ID. showEditDialog inserts a row when no ID matches the given position and updates that row
 * otherwise, while confirmDelete deletes by ID. Each of these writes calls refreshList afterwards,
 * so the list and reasonIds are rebuilt together.
 */
package com.zalvenor.calltaxi.activity;

import app.adapter.ReasonListAdapter;
import app.util.ForbiddenCharWatcher;
import app.util.TagClickListener;

import app.address.DatabaseUtil;

import ui.ToastMessage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvenor.calltaxi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompanyPayReasonActivity extends BaseActivity {
    ListView listView = null;
    Button addButton = null;

    /**
     * Loaded once in onCreate; the API 23+ branch passes the activity theme, and the older branch
     * uses the themeless overload.
     */
    ColorStateList normalColors;
    ColorStateList pressedColors;
    ColorStateList disabledColors;

    /**
     * Row IDs as strings, index-aligned with the list loadReasons returns. Each load clears and
     * refills it, so a position stays meaningful only until the next refresh.
     */
    public List reasonIds = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_reason);
        initActivity();

        Resources.Theme theme = this.getTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            normalColors = getResources().getColorStateList(R.color.common_blue, theme);
            pressedColors = getResources().getColorStateList(R.color.main_base_bright_yellow, theme);
            disabledColors = getResources().getColorStateList(R.color.grey_B4, theme);
        } else {
            normalColors = getResources().getColorStateList(R.color.common_blue);
            pressedColors = getResources().getColorStateList(R.color.main_base_bright_yellow);
            disabledColors = getResources().getColorStateList(R.color.grey_B4);
        }

        listView = (ListView) findViewById(R.id.listView);
        addButton = (Button) findViewById(R.id.addButton);

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Position -1 never matches an ID, so showEditDialog takes the insert branch with
                // an empty field.
                showEditDialog(-1, "");
            }
        });

        // Runs before refreshList so the SELECT in loadReasons has a table to read.
        DatabaseUtil.executeSql(context, DatabaseUtil.createPayReasonTableSql);

        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A position at or beyond reasonIds' size shows no dialog. The ID is captured when the dialog
     * opens, so the delete targets that row even if the list refreshes before the user confirms.
     */
    public void confirmDelete(int position) {
        if(reasonIds.size() > position) {
            final String reasonId = (String) reasonIds.get(position);
            showConfirmDialog(R.drawable.ic_chat_error, "確定刪除?", "", "取消", "刪除", null, new TagClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // The ID goes in unquoted; it is the ID column value read by loadReasons.
                    String sql = "DELETE FROM PayReason WHERE ID="+reasonId;
                    DatabaseUtil.executeSql(context, sql);
                    refreshList();
                }
            });
        }
    }

    /**
     * Prefills the field with reason and chooses the mode from position. A position inside
     * reasonIds edits that row, while -1 or an out-of-range position adds a new row.
     */
    public void showEditDialog(int position, String reason) {
        //view init
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_pay_reason_edit, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setView(dialogView);

        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);

        editText.setText(reason);
        // Puts the cursor after the prefilled text rather than at its start.
        editText.setSelection(reason.length());
        editText.addTextChangedListener(new ForbiddenCharWatcher(context, editText));

        String reasonId = "";
        // Any failure reading the ID leaves reasonId empty, which falls back to insert mode
        // instead of failing the dialog.
        try {
            if(position >= 0 && reasonIds.size() > position) {
                reasonId = (String) reasonIds.get(position);
            }
        } catch (Exception ex) {
            //nothing
        }

        // Example: with two stored reasons, position 2 fails the bounds check, reasonId stays "",
        // and the add button is shown.
        if(reasonId.equals("")) {
            alertDialog.setPositiveButton("新增", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String _reason = editText.getText().toString().trim();
                    // Text that is empty after trimming writes nothing and posts an error toast;
                    // the dialog is dismissed in both cases.
                    if(!_reason.equals("")) {
                        // A zero-padded, largest-unit-first format, so sorting the stored text
                        // also sorts by creation time.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String createTime = format.format(new Date());

                        //sql
                        String sql = "INSERT INTO PayReason (Reason, CreateTime) Values ('"+_reason.replace("'", "''")+"', '"+createTime+"')";
                        // The statement built above doubles each single quote so the text stays
                        // inside its SQL literal, e.g. it's becomes it''s.
                        DatabaseUtil.executeSql(context, sql);
                        refreshList();
                    } else {
                        ToastMessage toastMessage = new ToastMessage(context, "輸入內容有誤。");
                        toastMessage.duration = Toast.LENGTH_SHORT;
                        handler.post(toastMessage);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            // Final copy so the anonymous listener can capture the ID.
            final String _reasonId = reasonId;
            alertDialog.setPositiveButton("修改", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String _reason = editText.getText().toString().trim();
                    if(!_reason.equals("")) {
                        // Same quote doubling as the insert; CreateTime is left as first stored.
                        String sql = "UPDATE PayReason SET Reason = '"+_reason.replace("'", "''")+"' WHERE ID="+_reasonId;
                        DatabaseUtil.executeSql(context, sql);
                        refreshList();
                    } else {
                        //error
                        ToastMessage toastMessage = new ToastMessage(context, "輸入內容有誤。");
                        toastMessage.duration = Toast.LENGTH_SHORT;
                        handler.post(toastMessage);
                    }
                    dialog.dismiss();
                }
            });
        }

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Called from refreshList's worker thread. It reads every PayReason row in cursor order,
     * adding the ID column to reasonIds and the Reason column to the returned list. On any
     * exception both lists are emptied and a failure toast is posted, so callers get an empty list
     * rather than a partial one.
     */
    public List loadReasons() {
        reasonIds.clear();

        List list = new ArrayList();

        try {
            String sql = "SELECT * FROM PayReason";
            Cursor cursor = DatabaseUtil.query(context, sql);
            int total = cursor.getCount();
            cursor.moveToFirst();
            // The loop ends once moveToNext steps past the last row, where the position equals the
            // row count.
            while (cursor.getPosition()!=total) {
                for(int i = 0; i < cursor.getColumnCount(); i++){
                    String columnName = cursor.getColumnName(i);
                    String value = readColumn(cursor, columnName, i);
                    if (columnName.equals("ID")) {
                        reasonIds.add(value);
                    }
                    if (columnName.equals("Reason")) {
                        list.add(value);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            reasonIds.clear();
            list.clear();
            ToastMessage toastMessage = new ToastMessage(context, "讀取資料失敗。");
            toastMessage.duration = Toast.LENGTH_SHORT;
            handler.post(toastMessage);
        }

        return list;
    }

    /**
     * Runs on a new thread. It first empties the list view on the UI thread, then loads, then sets
     * an adapter only if rows came back. An empty table therefore leaves the list blank from the
     * earlier clear.
     */
    public void refreshList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog("請稍候", "處理中，請稍候...");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Detaching the old adapter before loading means a failed load cannot
                        // leave stale rows whose positions no longer match the cleared reasonIds.
                        listView.setAdapter(null);
                        listView.setOnItemClickListener(null);
                        listView.invalidateViews();
                    }
                });

                final List reasons = loadReasons();
                if(reasons.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReasonListAdapter adapter = new ReasonListAdapter(context, reasons);
                            listView.setAdapter(adapter);
                            listView.invalidateViews();
                        }
                    });
                }

                // Reached on both the empty and non-empty paths, so the progress dialog opened at
                // the start is always closed.
                dismissProgressDialog();
            }
        }).start();
    }
}
