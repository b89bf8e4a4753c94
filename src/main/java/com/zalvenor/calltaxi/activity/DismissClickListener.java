/*
 * Closes the amount dialog when the keypad's cancel button is tapped. It also clears the
 * activity's reference, so later checks treat no dialog as shown.
 */
package com.zalvenor.calltaxi.activity;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PayDialogTask task;

    DismissClickListener(PayDialogTask payDialogTask) {
        this.task = payDialogTask;
    }

    @Override
    public void onClick(View view) {
        if (this.task.activity.amountDialog != null && this.task.activity.amountDialog.isShowing()) {
            this.task.activity.amountDialog.dismiss();
            this.task.activity.amountDialog = null;
        }
    }
}
