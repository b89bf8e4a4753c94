/*
 * Stand-in for org.linphone.core.CoreListener (the Linphone SIP engine can't be had here): the
 * core's callbacks that the app overrides, called from Core.iterate().
 */
package org.linphone.core;

public interface CoreListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message);
}
