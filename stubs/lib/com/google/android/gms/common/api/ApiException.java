/*
 * Stand-in for com.google.android.gms.common.api.ApiException (Play services are served only as
 * AARs): the failure of a Play services call, carrying its Status.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
        this.mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
