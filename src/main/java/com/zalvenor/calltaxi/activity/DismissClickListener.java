package com.zalvenor.calltaxi.activity;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PayDialogTask this$1;

    DismissClickListener(PayDialogTask payDialogTask) {
        this.this$1 = payDialogTask;
    }

    @Override
    public void onClick(View view) {
        if (this.this$1.this$0.amountDialog != null && this.this$1.this$0.amountDialog.isShowing()) {
            this.this$1.this$0.amountDialog.dismiss();
            this.this$1.this$0.amountDialog = null;
        }
    }
}
