/*
 * Stand-in for com.google.android.gms.wallet.TransactionInfo (Google Pay is served only as an
 * AAR): the price, its status (WalletConstants.TOTAL_PRICE_STATUS_*) and the currency of a
 * payment.
 */
package com.google.android.gms.wallet;

public final class TransactionInfo {
    private int totalPriceStatus;
    private String totalPrice;
    private String currencyCode;

    private TransactionInfo() {
    }

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public int getTotalPriceStatus() {
        return totalPriceStatus;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            TransactionInfo.this.totalPriceStatus = totalPriceStatus;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            TransactionInfo.this.totalPrice = totalPrice;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            TransactionInfo.this.currencyCode = currencyCode;
            return this;
        }

        public TransactionInfo build() {
            if (currencyCode == null) {
                throw new NullPointerException("currencyCode must be set!");
            }
            if (totalPriceStatus == 0) {
                throw new IllegalStateException("totalPriceStatus must be set!");
            }
            return TransactionInfo.this;
        }
    }
}
