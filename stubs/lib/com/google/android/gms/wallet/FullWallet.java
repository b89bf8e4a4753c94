/*
 * Stand-in for com.google.android.gms.wallet.FullWallet (Google Pay is served only as an AAR): the
 * old Wallet API's answer to a full wallet request. No payment is ever made here, so its payment
 * method token is always null.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {
    public static final Parcelable.Creator<FullWallet> CREATOR = new Parcelable.Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            return new FullWallet();
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };

    private FullWallet() {
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
