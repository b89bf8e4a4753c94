/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (Play services are served only as
 * AARs): a Result still to come from a GoogleApiClient call.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public PendingResult() {
    }

    /** Hands the result to the callback on the main thread once it is there. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
