package com.zalvenor.calltaxi.activity;

import android.view.View;

class PayConfirmClickListener implements View.OnClickListener {
    final PayDialogTask this$1;

    PayConfirmClickListener(PayDialogTask payDialogTask) {
        this.this$1 = payDialogTask;
    }

    @Override
    public void onClick(View view) {
        String amount = this.this$1.this$0.amountDisplay.getText().toString();
        try {
            String message = "";
            if (Integer.parseInt(amount) <= 0) {
                message += "請輸入";
                message += "付款金額";
            }
            if (message.equals("")) {
                if (this.this$1.this$0.payDialog != null && this.this$1.this$0.payDialog.isShowing()) {
                    this.this$1.this$0.payDialog.dismiss();
                    this.this$1.this$0.payDialog = null;
                }
                this.this$1.this$0.showPasswordDialog(this.this$1.val$carTeam, this.this$1.val$fleetCode, amount, this.this$1.val$remark);
                return;
            }
            this.this$1.this$0.showAlert(message);
        } catch (Exception e) {
        }
    }
}
