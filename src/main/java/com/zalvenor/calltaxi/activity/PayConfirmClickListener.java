/*
 * Validates the amount typed on the keypad. If it is a positive integer, the amount dialog closes
 * and the payment-password dialog opens with the task's fleet, call number and job ID.
 */
package com.zalvenor.calltaxi.activity;

import android.view.View;

class PayConfirmClickListener implements View.OnClickListener {
    final PayDialogTask task;

    PayConfirmClickListener(PayDialogTask payDialogTask) {
        this.task = payDialogTask;
    }

    @Override
    public void onClick(View view) {
        String amount = this.task.activity.amountText.getText().toString();
        try {
            String message = "";
            // Zero, negative, empty or non-numeric text all end in the same prompt. "007" passes
            // as 7, but the raw text "007" is what gets passed on.
            if (Integer.parseInt(amount) <= 0) {
                message += "請輸入";
                message += "付款金額";
            }
            if (message.equals("")) {
                if (this.task.activity.amountDialog != null && this.task.activity.amountDialog.isShowing()) {
                    this.task.activity.amountDialog.dismiss();
                    this.task.activity.amountDialog = null;
                }
                this.task.activity.showPayPasswordDialog(this.task.fleet, this.task.callNo, amount, this.task.jobId);
                return;
            }
            this.task.activity.showMessage(message);
        } catch (NumberFormatException e) {
            this.task.activity.showMessage("請輸入" + "付款金額");
        } catch (Exception e) {
        }
    }
}
