/*
 * Stand-in for com.google.android.gms.common.api.Result (Play services are served only as AARs):
 * the outcome of a GoogleApiClient call, with its Status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
