/*
 * Handles a tap on a car row's contact text by running one of the contact options that
 * CarListAdapter built for that row. With exactly one option, it acts at once. It either dials
 * through the adapter's confirmation dialog or starts an online call for the row's job. With more
 * options, it shows a pick list, and ChoiceDialogListener handles taps on that list by position.
 */
package app.adapter;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

class CallOptionClickListener implements View.OnClickListener {

    final CarListAdapter adapter;
    final Bundle bundle;
    final List choices;
    final String phoneNumber;

    CallOptionClickListener(final CarListAdapter adapter, final List choices, final String phoneNumber, final Bundle bundle) {
        this.adapter = adapter;
        this.choices = choices;
        this.phoneNumber = phoneNumber;
        this.bundle = bundle;
    }

    public void onClick(final View view) {
        // The shown adapter attaches this listener only when at least one option exists, so the
        // list is never empty. A single option skips the dialog entirely.
        if (this.choices.size() == 1) {
            final String s = (String) this.choices.get(0);
            if (s.equals("\u64a5\u6253\u96fb\u8a71")) {
                this.adapter.callPhone(this.phoneNumber);
            }
            else if (s.equals("\u7dda\u4e0a\u901a\u806f")) {
                String string;
                // An online call needs the row's job ID. A bundle without one, or with an empty
                // one, makes the tap do nothing.
                if (this.bundle.containsKey("JobID")) {
                    string = this.bundle.getString("JobID");
                }
                else {
                    string = "";
                }
                if (!string.equals("")) {
                    this.adapter.activity.startSipCall(string, "", false);
                }
            }
        }
        else {
            final ArrayAdapter adapter = new ArrayAdapter(this.adapter.activity, android.R.layout.simple_dropdown_item_1line, this.choices);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
            builder.setTitle("\u8acb\u9078\u64c7");
            // The dialog shows the same list that is held in choices, so a tapped index maps
            // straight to that list's order.
            builder.setAdapter(adapter, new ChoiceDialogListener(this));
            builder.show();
        }
    }
}
