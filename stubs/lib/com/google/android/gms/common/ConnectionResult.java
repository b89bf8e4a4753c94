/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Play services are served only as
 * AARs): why a GoogleApiClient could not connect, by status code.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
