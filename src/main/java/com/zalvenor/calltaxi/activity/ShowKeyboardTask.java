/*
 * Asks the activity, through the given PayDialogTask, to show the soft keyboard for
 * payPasswordInput.
 */
package com.zalvenor.calltaxi.activity;

class ShowKeyboardTask implements Runnable {
    final PayDialogTask task;

    ShowKeyboardTask(PayDialogTask payDialogTask) {
        this.task = payDialogTask;
    }

    @Override
    public void run() {
        this.task.activity.ShowSoftKeyboard(this.task.activity.payPasswordInput);
    }
}
