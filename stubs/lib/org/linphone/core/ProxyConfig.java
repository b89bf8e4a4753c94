/*
 * Stand-in for org.linphone.core.ProxyConfig (the Linphone SIP engine can't be had here): a SIP
 * account of the core; its registration states reach the core's listeners on Core.iterate().
 */
package org.linphone.core;

public class ProxyConfig {
    final Address identityAddress;
    final String password;
    final TransportType transport;
    /** The last state delivered to the listeners. */
    volatile RegistrationState state = RegistrationState.None;
    /** Set at once (on the caller's thread) when the core lets go of the config. */
    boolean removed;

    ProxyConfig(Address identityAddress, String password, TransportType transport) {
        this.identityAddress = identityAddress;
        this.password = password;
        this.transport = transport;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public RegistrationState getState() {
        return state;
    }
}
