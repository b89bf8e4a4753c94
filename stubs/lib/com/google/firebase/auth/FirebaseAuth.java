/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase is served only as AARs; no sign-in
 * service is reached): the one instance that FirebaseUI's view models hand to its look-ups.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }
}
