/*
 * Carries out the choice made in ActionClickListener's dialog by item position. Position 0 calls
 * the stored phone number, and position 1 starts an online call for the intent's JobID when one is
 * present and non-empty. Other positions do nothing.
 */
package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ActionClickListener listener;

    ChoiceClickListener(ActionClickListener actionClickListener) {
        this.listener = actionClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            this.listener.activity.callPhone(this.listener.phoneNumber);
        } else if (i == 1) {
            String JobID = "";
            if (this.listener.activity.intentExtras.containsKey("JobID")) {
                JobID = this.listener.activity.intentExtras.getString("JobID");
            }
            if (!JobID.equals("")) {
                this.listener.activity.startSipCall(JobID, "", false);
            }
        }
    }
}
