/*
 * Stand-in for com.samsung.android.sdk.samsungpay.v2.StatusListener (the Samsung Pay SDK is not
 * served): the listener type for Samsung Pay's status. Nothing here asks for the status, so it
 * declares no callbacks (the app's implementation declares none either).
 */
package com.samsung.android.sdk.samsungpay.v2;

public interface StatusListener {
}
