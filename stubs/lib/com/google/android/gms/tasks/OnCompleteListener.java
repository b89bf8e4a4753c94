/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Play services tasks are served
 * only as an AAR): told when a Task has finished, successfully or not.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
