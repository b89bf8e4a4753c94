/*
 * Stand-in for com.google.android.gms.auth.api.credentials.Credentials (Play services are served
 * only as AARs): the entry point that hands out a CredentialsClient.
 */
package com.google.android.gms.auth.api.credentials;

import android.content.Context;

public class Credentials {
    private Credentials() {
    }

    public static CredentialsClient getClient(Context context) {
        return new CredentialsClient(context);
    }
}
