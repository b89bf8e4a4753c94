/*
 * Turns a pick in the contact dialog into an action by its position. Position 0 dials the stored
 * phone number. Position 1 starts an online call for the bundle's job ID, if it has a non-empty
 * one. This relies on the dialog list putting the phone option first and the online option second,
 * which is the order CarListAdapter builds when both apply.
 */
package app.adapter;

import android.content.DialogInterface;

class ChoiceDialogListener implements DialogInterface.OnClickListener {
    final CallOptionClickListener listener;

    ChoiceDialogListener(final CallOptionClickListener listener) {
        this.listener = listener;
    }

    public void onClick(final DialogInterface dialogInterface, final int n) {
        if (n == 0) {
            final CallOptionClickListener listener = this.listener;
            listener.adapter.callPhone(listener.phoneNumber);
        }
        else if (n == 1) {
            String string;
            if (this.listener.bundle.containsKey("JobID")) {
                string = this.listener.bundle.getString("JobID");
            }
            else {
                string = "";
            }
            if (!string.equals("")) {
                this.listener.adapter.activity.startSipCall(string, "", false);
            }
        }
    }
}
