/*
 * Stand-in for com.google.android.gms.wallet.IsReadyToPayRequest (Google Pay is served only as an
 * AAR): the payment methods that a readiness question is about, as card networks or as JSON.
 */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class IsReadyToPayRequest {
    private final List<Integer> allowedCardNetworks = new ArrayList<Integer>();
    private String json;

    private IsReadyToPayRequest() {
    }

    public static IsReadyToPayRequest fromJson(String isReadyToPayRequestJson) {
        if (isReadyToPayRequestJson == null) {
            throw new NullPointerException("isReadyToPayRequestJson cannot be null!");
        }
        IsReadyToPayRequest request = new IsReadyToPayRequest();
        request.json = isReadyToPayRequestJson;
        return request;
    }

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder addAllowedCardNetwork(int allowedCardNetwork) {
            allowedCardNetworks.add(allowedCardNetwork);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
