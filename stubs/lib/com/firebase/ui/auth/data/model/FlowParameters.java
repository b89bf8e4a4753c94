/*
 * Stand-in for com.firebase.ui.auth.data.model.FlowParameters (FirebaseUI is served only as AARs):
 * the arguments of a sign-in flow; the stand-in's look-ups read none of them.
 */
package com.firebase.ui.auth.data.model;

public class FlowParameters {
}
