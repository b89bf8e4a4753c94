/*
 * Stand-in for com.google.android.gms.auth.api.credentials.HintRequest (Play services are served
 * only as AARs): what kinds of account hint the hint picker is asked for.
 */
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {
    private final boolean emailAddressIdentifierSupported;

    private HintRequest(Builder builder) {
        this.emailAddressIdentifierSupported = builder.emailAddressIdentifierSupported;
    }

    public static final class Builder {
        private boolean emailAddressIdentifierSupported;

        public Builder() {
        }

        public Builder setEmailAddressIdentifierSupported(boolean emailAddressIdentifierSupported) {
            this.emailAddressIdentifierSupported = emailAddressIdentifierSupported;
            return this;
        }

        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
