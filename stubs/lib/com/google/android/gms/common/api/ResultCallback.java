/*
 * Stand-in for com.google.android.gms.common.api.ResultCallback (Play services are served only as
 * AARs): told the Result of a PendingResult, on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
