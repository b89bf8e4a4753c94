/*
 * Stand-in for com.google.android.gms.wallet.PaymentsClient (Google Pay is served only as an AAR):
 * this device is never ready to pay, so isReadyToPay answers false and loadPaymentData fails
 * with the Wallet's "service unavailable" code; no payment data is ever made.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private final Activity activity;
    private final Wallet.WalletOptions options;

    PaymentsClient(Activity activity, Wallet.WalletOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }
        return Tasks.forResult(Boolean.FALSE);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }
        return Tasks.forException(
                new ApiException(new Status(WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE)));
    }
}
