/*
 * Stand-in for com.google.android.gms.wallet.Payments (Google Pay is served only as an AAR): the
 * GoogleApiClient form of the payments API, reached as Wallet.Payments.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface Payments {
    PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request);
}
