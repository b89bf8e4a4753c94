/*
 * Stand-in for com.firebase.ui.auth.data.model.PendingIntentRequiredException (FirebaseUI is served
 * only as AARs): a result that asks the screen to start a PendingIntent for a result.
 */
package com.firebase.ui.auth.data.model;

import android.app.PendingIntent;

public class PendingIntentRequiredException extends Exception {
    private final PendingIntent pendingIntent;
    private final int requestCode;

    public PendingIntentRequiredException(PendingIntent pendingIntent, int requestCode) {
        super("Pending intent required");
        this.pendingIntent = pendingIntent;
        this.requestCode = requestCode;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
