/*
 * Stand-in for com.google.android.gms.wallet.PaymentMethodToken (Google Pay is served only as an
 * AAR): the token of a paid FullWallet; the stand-in never makes one.
 */
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private PaymentMethodToken() {
    }
}
