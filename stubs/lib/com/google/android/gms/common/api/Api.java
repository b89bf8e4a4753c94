/*
 * Stand-in for com.google.android.gms.common.api.Api (Play services are served only as AARs): the
 * name of a Play services API that a GoogleApiClient is built with, and the type of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    private final String name;

    /** Made by the API's entry class (for example Wallet.API). */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
