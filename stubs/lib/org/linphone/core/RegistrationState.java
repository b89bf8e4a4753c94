/*
 * Stand-in for org.linphone.core.RegistrationState (the Linphone SIP engine can't be had here):
 * a proxy config's registration state, with the engine's numbers.
 */
package org.linphone.core;

public enum RegistrationState {
    None(0), Progress(1), Ok(2), Cleared(3), Failed(4);

    private final int value;

    RegistrationState(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
