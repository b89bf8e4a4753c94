/*
 * Stand-in for com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager (the Samsung Pay SDK
 * is not served): Samsung Pay is not supported here, so no payment manager is ever made; only its
 * listener type is kept (the app's implementation declares no callbacks).
 */
package com.samsung.android.sdk.samsungpay.v2.payment;

public class PaymentManager {
    private PaymentManager() {
    }

    public interface TransactionInfoListener {
    }
}
