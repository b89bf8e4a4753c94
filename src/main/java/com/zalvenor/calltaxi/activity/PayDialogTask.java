package com.zalvenor.calltaxi.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

class PayDialogTask implements Runnable {
    final String val$amount;
    final String val$carTeam;
    final String val$fleetCode;
    final String val$remark;
    final CompanyPayActivity this$0;

    PayDialogTask(CompanyPayActivity companyPayActivity, String str, String str2, String str3, String str4) {
        this.this$0 = companyPayActivity;
        this.val$amount = str;
        this.val$fleetCode = str2;
        this.val$carTeam = str3;
        this.val$remark = str4;
    }

    @Override
    public void run() {
        if (this.this$0.amountDialog != null && this.this$0.amountDialog.isShowing()) {
            this.this$0.amountDialog.dismiss();
            this.this$0.amountDialog = null;
        }
        View inflate = LayoutInflater.from(this.this$0.context).inflate(R.layout.paydialog, null);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.context);
            builder.setView(inflate);
            this.this$0.amountText = (TextView) inflate.findViewById(R.id.amountDisplay);
            this.this$0.amountHintText = (TextView) inflate.findViewById(R.id.remarkText);
            View ll = (LinearLayout) inflate.findViewById(R.id.ll1);
            if (this.val$amount.equals("")) {
                ll.setVisibility(0);
            } else {
                this.this$0.amountText.setText(this.val$amount);
                ll.setVisibility(8);
            }
            this.this$0.digitButton1 = (Button) inflate.findViewById(R.id.keypadButton01);
            this.this$0.digitButton2 = (Button) inflate.findViewById(R.id.keypadButton02);
            this.this$0.digitButton3 = (Button) inflate.findViewById(R.id.keypadButton03);
            this.this$0.digitButton4 = (Button) inflate.findViewById(R.id.keypadButton04);
            this.this$0.digitButton5 = (Button) inflate.findViewById(R.id.keypadButton05);
            this.this$0.digitButton6 = (Button) inflate.findViewById(R.id.keypadButton06);
            this.this$0.digitButton7 = (Button) inflate.findViewById(R.id.keypadButton07);
            this.this$0.digitButton8 = (Button) inflate.findViewById(R.id.keypadButton08);
            this.this$0.digitButton9 = (Button) inflate.findViewById(R.id.keypadButton09);
            this.this$0.digitButton0 = (Button) inflate.findViewById(R.id.keypadButton10);
            this.this$0.cancelButton = (Button) inflate.findViewById(R.id.keypadButton11);
            this.this$0.confirmButton = (Button) inflate.findViewById(R.id.keypadButton12);
            this.this$0.backspaceButton = (Button) inflate.findViewById(R.id.keypadButton13);
            this.this$0.clearButton = (Button) inflate.findViewById(R.id.keypadButton14);
            if (NetworkService.showFleet == 0) {
                this.this$0.amountHintText.setText("隊編:" + this.val$fleetCode);
                this.this$0.amountHintText.setVisibility(8);
            } else {
                this.this$0.amountHintText.setText("車隊:" + this.val$carTeam + "    隊編:" + this.val$fleetCode);
            }
            this.this$0.digitButton1.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton2.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton3.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton4.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton5.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton6.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton7.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton8.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton9.setOnClickListener(this.this$0.keypadListener);
            this.this$0.digitButton0.setOnClickListener(this.this$0.keypadListener);
            this.this$0.handler.postDelayed(new ShowKeyboardTask(this), 200);
            this.this$0.cancelButton.setOnClickListener(new DismissClickListener(this));
            this.this$0.confirmButton.setOnClickListener(new PayConfirmClickListener(this));
            this.this$0.backspaceButton.setOnClickListener(this.this$0.backspaceListener);
            this.this$0.clearButton.setOnClickListener(this.this$0.clearListener);
            this.this$0.amountDialog = builder.show();
            this.this$0.amountDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            Toast.makeText(this.this$0.context, e.getMessage(), 1).show();
        }
    }
}
