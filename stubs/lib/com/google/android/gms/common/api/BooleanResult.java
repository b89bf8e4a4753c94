/*
 * Stand-in for com.google.android.gms.common.api.BooleanResult (Play services are served only as
 * AARs): a yes/no answer with its Status.
 */
package com.google.android.gms.common.api;

public class BooleanResult implements Result {
    private final Status status;
    private final boolean value;

    public BooleanResult(Status status, boolean value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public boolean getValue() {
        return value;
    }
}
