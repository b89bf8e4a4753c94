/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase is served only as AARs;
 * no push service is reached): one instance per process that makes a registration token when
 * first asked (a random UUID) and keeps it until deleteToken().
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The current token, made now if there is none. */
    public Task<String> getToken() {
        synchronized (this) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return Tasks.forResult(token);
        }
    }

    /** Forgets the token, so that the next getToken() makes a new one. */
    public Task<Void> deleteToken() {
        synchronized (this) {
            token = null;
        }
        return Tasks.forResult(null);
    }
}
