package com.zalvenor.calltaxi.activity;

class ShowKeyboardTask implements Runnable {
    final PayDialogTask this$1;

    ShowKeyboardTask(PayDialogTask payDialogTask) {
        this.this$1 = payDialogTask;
    }

    @Override
    public void run() {
        this.this$1.this$0.ShowSoftKeyboard(this.this$1.this$0.payPasswordInput);
    }
}
