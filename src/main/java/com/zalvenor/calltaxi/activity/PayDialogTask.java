/*
 * Builds and shows the payment-amount dialog for a company trip when run. It closes any amount
 * dialog already tracked, inflates the keypad layout, and stores its views in CompanyPayActivity
 * fields. The activity's keypad, backspace and clear listeners and the confirm and cancel
 * listeners then read and change those fields. A preset amount is shown with its entry row hidden,
 * while an empty one leaves the row visible for input. The shown dialog is kept in amountDialog so
 * later runs and the buttons can dismiss it.
 */
package com.zalvenor.calltaxi.activity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.service.NetworkService;

class PayDialogTask implements Runnable {
    final String amount;
    final String fleet;
    final String callNo;
    final String jobId;
    final CompanyPayActivity activity;

    PayDialogTask(CompanyPayActivity activity, String amount, String callNo, String fleet, String jobId) {
        this.activity = activity;
        this.amount = amount;
        this.callNo = callNo;
        this.fleet = fleet;
        this.jobId = jobId;
    }

    @Override
    public void run() {
        // Only one amount dialog is tracked, so an earlier one is closed before its views are
        // replaced.
        if (this.activity.amountDialog != null && this.activity.amountDialog.isShowing()) {
            this.activity.amountDialog.dismiss();
            this.activity.amountDialog = null;
        }
        View inflate = LayoutInflater.from(this.activity.context).inflate(R.layout.paydialog, null);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.context);
            builder.setView(inflate);
            this.activity.amountText = (TextView) inflate.findViewById(R.id.amountDisplay);
            this.activity.amountHintText = (TextView) inflate.findViewById(R.id.remarkText);
            View ll = inflate.findViewById(R.id.ll1);
            // An empty amount means the user must type one. Otherwise the given amount is shown
            // and the row with id ll1 is hidden.
            if (this.amount.equals("")) {
                ll.setVisibility(View.VISIBLE);
            } else {
                this.activity.amountText.setText(this.amount);
                ll.setVisibility(View.GONE);
            }
            this.activity.digitButton1 = (Button) inflate.findViewById(R.id.keypadButton01);
            this.activity.digitButton2 = (Button) inflate.findViewById(R.id.keypadButton02);
            this.activity.digitButton3 = (Button) inflate.findViewById(R.id.keypadButton03);
            this.activity.digitButton4 = (Button) inflate.findViewById(R.id.keypadButton04);
            this.activity.digitButton5 = (Button) inflate.findViewById(R.id.keypadButton05);
            this.activity.digitButton6 = (Button) inflate.findViewById(R.id.keypadButton06);
            this.activity.digitButton7 = (Button) inflate.findViewById(R.id.keypadButton07);
            this.activity.digitButton8 = (Button) inflate.findViewById(R.id.keypadButton08);
            this.activity.digitButton9 = (Button) inflate.findViewById(R.id.keypadButton09);
            this.activity.digitButton0 = (Button) inflate.findViewById(R.id.keypadButton10);
            this.activity.cancelButton = (Button) inflate.findViewById(R.id.keypadButton11);
            this.activity.confirmButton = (Button) inflate.findViewById(R.id.keypadButton12);
            this.activity.backspaceButton = (Button) inflate.findViewById(R.id.keypadButton13);
            this.activity.clearButton = (Button) inflate.findViewById(R.id.keypadButton14);
            // With showFleet 0, the hint holds only the call number and is hidden. Otherwise it
            // shows both fleet and call number.
            if (NetworkService.showFleet == 0) {
                this.activity.amountHintText.setText("隊編:" + this.callNo);
                this.activity.amountHintText.setVisibility(View.GONE);
            } else {
                this.activity.amountHintText.setText("車隊:" + this.fleet + "    隊編:" + this.callNo);
            }
            // All ten digit buttons share the activity's single keypadListener.
            this.activity.digitButton1.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton2.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton3.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton4.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton5.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton6.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton7.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton8.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton9.setOnClickListener(this.activity.keypadListener);
            this.activity.digitButton0.setOnClickListener(this.activity.keypadListener);
            // The keyboard request is posted to run 200 ms later rather than made now, while the
            // dialog is not yet shown.
            this.activity.handler.postDelayed(new ShowKeyboardTask(this), 200);
            this.activity.cancelButton.setOnClickListener(new DismissClickListener(this));
            this.activity.confirmButton.setOnClickListener(new PayConfirmClickListener(this));
            this.activity.backspaceButton.setOnClickListener(this.activity.backspaceListener);
            this.activity.clearButton.setOnClickListener(this.activity.clearListener);
            // The dialog returned by show is kept so DismissClickListener and
            // PayConfirmClickListener can close it. It does not close on taps outside it.
            this.activity.amountDialog = builder.show();
            this.activity.amountDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            // Any failure while building the dialog is shown to the user as a toast with the
            // exception message.
            Toast.makeText(this.activity.context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
