/*
 * Stand-in for com.google.android.gms.tasks.RuntimeExecutionException (Play services tasks are
 * served only as an AAR): thrown by Task.getResult() when the task failed, wrapping its exception.
 */
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
