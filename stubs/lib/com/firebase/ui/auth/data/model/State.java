/*
 * Stand-in for com.firebase.ui.auth.data.model.State (FirebaseUI is served only as AARs).
 */
package com.firebase.ui.auth.data.model;

public enum State {
    SUCCESS, FAILURE, LOADING
}
