/*
 * Stand-in for com.google.android.gms.tasks.Task (Play services tasks are served only as an AAR):
 * the outcome of an asynchronous call; Tasks makes finished ones.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public Task() {
    }

    public abstract boolean isSuccessful();

    /** The result; throws RuntimeExecutionException wrapping the failure if the task failed. */
    public abstract TResult getResult();

    /** The result; throws the failure itself if it is an exceptionType, else as getResult(). */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    public abstract Exception getException();

    /** Calls the listener on the main thread once the task has finished. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
