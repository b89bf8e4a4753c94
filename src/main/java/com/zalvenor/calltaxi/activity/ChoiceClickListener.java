package com.zalvenor.calltaxi.activity;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ActionClickListener this$1;

    ChoiceClickListener(ActionClickListener actionClickListener) {
        this.this$1 = actionClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == 0) {
            this.this$1.this$0.callPhone(this.this$1.val$phoneNumber);
        } else if (i == 1) {
            String JobID = "";
            if (this.this$1.this$0.intentExtras.containsKey("JobID")) {
                JobID = this.this$1.this$0.intentExtras.getString("JobID");
            }
            if (!JobID.equals("")) {
                this.this$1.this$0.startSipCall(JobID, "", false);
            }
        }
    }
}
