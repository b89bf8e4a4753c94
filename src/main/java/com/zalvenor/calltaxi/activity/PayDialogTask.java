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
        if (this.this$0.payDialog != null && this.this$0.payDialog.isShowing()) {
            this.this$0.payDialog.dismiss();
            this.this$0.payDialog = null;
        }
        View inflate = LayoutInflater.from(this.this$0.context).inflate(R.layout.paydialog, null);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.context);
            builder.setView(inflate);
            this.this$0.amountDisplay = (TextView) inflate.findViewById(R.id.amountDisplay);
            this.this$0.remarkText = (TextView) inflate.findViewById(R.id.remarkText);
            View ll = (LinearLayout) inflate.findViewById(R.id.ll1);
            if (this.val$amount.equals("")) {
                ll.setVisibility(0);
            } else {
                this.this$0.amountDisplay.setText(this.val$amount);
                ll.setVisibility(8);
            }
            this.this$0.keypadButton01 = (Button) inflate.findViewById(R.id.keypadButton01);
            this.this$0.keypadButton02 = (Button) inflate.findViewById(R.id.keypadButton02);
            this.this$0.keypadButton03 = (Button) inflate.findViewById(R.id.keypadButton03);
            this.this$0.keypadButton04 = (Button) inflate.findViewById(R.id.keypadButton04);
            this.this$0.keypadButton05 = (Button) inflate.findViewById(R.id.keypadButton05);
            this.this$0.keypadButton06 = (Button) inflate.findViewById(R.id.keypadButton06);
            this.this$0.keypadButton07 = (Button) inflate.findViewById(R.id.keypadButton07);
            this.this$0.keypadButton08 = (Button) inflate.findViewById(R.id.keypadButton08);
            this.this$0.keypadButton09 = (Button) inflate.findViewById(R.id.keypadButton09);
            this.this$0.keypadButton10 = (Button) inflate.findViewById(R.id.keypadButton10);
            this.this$0.keypadButton11 = (Button) inflate.findViewById(R.id.keypadButton11);
            this.this$0.keypadButton12 = (Button) inflate.findViewById(R.id.keypadButton12);
            this.this$0.keypadButton13 = (Button) inflate.findViewById(R.id.keypadButton13);
            this.this$0.keypadButton14 = (Button) inflate.findViewById(R.id.keypadButton14);
            if (NetworkService.fleetMode == 0) {
                this.this$0.remarkText.setText("隊編:" + this.val$fleetCode);
                this.this$0.remarkText.setVisibility(8);
            } else {
                this.this$0.remarkText.setText("車隊:" + this.val$carTeam + "    隊編:" + this.val$fleetCode);
            }
            this.this$0.keypadButton01.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton02.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton03.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton04.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton05.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton06.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton07.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton08.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton09.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.keypadButton10.setOnClickListener(this.this$0.digitKeyListener);
            this.this$0.handler.postDelayed(new ShowKeyboardTask(this), 200);
            this.this$0.keypadButton11.setOnClickListener(new DismissClickListener(this));
            this.this$0.keypadButton12.setOnClickListener(new PayConfirmClickListener(this));
            this.this$0.keypadButton13.setOnClickListener(this.this$0.backspaceKeyListener);
            this.this$0.keypadButton14.setOnClickListener(this.this$0.clearAmountListener);
            this.this$0.payDialog = builder.show();
            this.this$0.payDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            Toast.makeText(this.this$0.context, e.getMessage(), 1).show();
        }
    }
}
