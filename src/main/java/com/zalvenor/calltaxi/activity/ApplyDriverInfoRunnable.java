/*
 * Carries a contract title and decoded text from FetchDriverInfoTask onto the UI thread, where run
 * opens the contract dialog with the inverse of the task's agreed flag.
 */
package com.zalvenor.calltaxi.activity;

class ApplyDriverInfoRunnable implements Runnable {
  final FetchDriverInfoTask task;
  
  final String name;
  
  final String text;
  
  ApplyDriverInfoRunnable(FetchDriverInfoTask task, String name, String text) {
    this.task = task;
    this.name = name;
    this.text = text;
  }
  
  public void run() {
    this.task.listener.mapsActivity.showContractDialog(this.name, this.text, !this.task.agreed);
  }
}
