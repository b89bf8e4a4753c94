/*
 * Stand-in for com.google.android.gms.wallet.WalletConstants (Google Pay is served only as an
 * AAR): the Wallet API's constants that the app uses.
 */
package com.google.android.gms.wallet;

public class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;

    public static final int THEME_LIGHT = 1;

    public static final int CARD_NETWORK_MASTERCARD = 4;
    public static final int CARD_NETWORK_VISA = 5;

    public static final int TOTAL_PRICE_STATUS_FINAL = 3;

    public static final int ERROR_CODE_SERVICE_UNAVAILABLE = 402;

    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";

    private WalletConstants() {
    }
}
