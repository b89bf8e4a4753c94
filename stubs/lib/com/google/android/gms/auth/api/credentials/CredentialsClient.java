/*
 * Stand-in for com.google.android.gms.auth.api.credentials.CredentialsClient (Play services are
 * served only as AARs): its hint picker has no account to offer. The PendingIntent that it hands
 * out names an action that no activity on the device answers, so no hint is ever chosen.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class CredentialsClient {
    /** The action of the picker Intent; nothing answers it. */
    private static final String NO_HINT_PICKER_ACTION = "stand_in.credentials.NO_HINT_PICKER";

    private final Context context;

    CredentialsClient(Context context) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public PendingIntent getHintPickerIntent(HintRequest request) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }
        Intent intent = new Intent(NO_HINT_PICKER_ACTION).setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
