package com.zalvenor.calltaxi.activity;

import android.view.View;

class PayConfirmClickListener implements View.OnClickListener {
    final PayDialogTask this$1;

    PayConfirmClickListener(PayDialogTask payDialogTask) {
        this.this$1 = payDialogTask;
    }

    @Override
    public void onClick(View view) {
        String amount = this.this$1.this$0.amountText.getText().toString();
        try {
            String message = "";
            if (Integer.parseInt(amount) <= 0) {
                message += "請輸入";
                message += "付款金額";
            }
            if (message.equals("")) {
                if (this.this$1.this$0.amountDialog != null && this.this$1.this$0.amountDialog.isShowing()) {
                    this.this$1.this$0.amountDialog.dismiss();
                    this.this$1.this$0.amountDialog = null;
                }
                this.this$1.this$0.showPayPasswordDialog(this.this$1.val$carTeam, this.this$1.val$fleetCode, amount, this.this$1.val$remark);
                return;
            }
            this.this$1.this$0.showMessage(message);
        } catch (NumberFormatException e) {
            this.this$1.this$0.showMessage("請輸入" + "付款金額");
        } catch (Exception e) {
        }
    }
}
