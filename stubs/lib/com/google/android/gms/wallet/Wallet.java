/*
 * Stand-in for com.google.android.gms.wallet.Wallet (Google Pay is served only as an AAR): the
 * Wallet API's entry points. Its Payments answer every readiness question with "not ready to pay".
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Wallet {
    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API");

    public static final Payments Payments = new Payments() {
        @Override
        public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client,
                IsReadyToPayRequest request) {
            if (client == null || request == null) {
                throw new NullPointerException("client and request must not be null");
            }
            return new AnsweredResult<BooleanResult>(
                    new BooleanResult(new Status(CommonStatusCodes.SUCCESS), false));
        }
    };

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient(activity, options);
    }

    /** A PendingResult whose answer is already known; callbacks hear it on the main thread. */
    private static final class AnsweredResult<R extends com.google.android.gms.common.api.Result>
            extends PendingResult<R> {
        private final R result;

        AnsweredResult(R result) {
            this.result = result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        private final int environment;
        private final int theme;

        private WalletOptions(Builder builder) {
            this.environment = builder.environment;
            this.theme = builder.theme;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;
            private int theme = WalletConstants.THEME_LIGHT;

            public Builder() {
            }

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }
}
