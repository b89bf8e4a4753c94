/*
 * Stand-in for org.linphone.core.Core (the Linphone SIP engine can't be had here): keeps its calls,
 * accounts and settings, and queues every state change for its listeners until iterate(), which
 * the app runs on the main looper; no SIP or media goes over the network.
 */
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private Call currentCall;
    private ProxyConfig defaultProxyConfig;
    private String userCertificatesPath;
    private String ring;
    private float playbackGainDb;
    private boolean videoCaptureEnabled;
    private boolean videoDisplayEnabled;

    Core() {
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    /** Nothing to start: the stand-in's core is ready once created. */
    public void start() {
    }

    /** Drops calls, accounts and pending changes without telling the listeners. */
    public synchronized void stop() {
        pending.clear();
        calls.clear();
        proxyConfigs.clear();
        currentCall = null;
        defaultProxyConfig = null;
    }

    /** Delivers to the listeners, on the calling thread, every state change queued before it. */
    public void iterate() {
        List<Runnable> batch;
        synchronized (this) {
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable step : batch) {
            step.run();
        }
    }

    public synchronized void setUserCertificatesPath(String path) {
        userCertificatesPath = path;
    }

    /** The ring file; the stand-in plays nothing. */
    public synchronized void setRing(String path) {
        ring = path;
    }

    public synchronized void setPlaybackGainDb(float gain) {
        playbackGainDb = gain;
    }

    public synchronized float getPlaybackGainDb() {
        return playbackGainDb;
    }

    public synchronized void enableVideoCapture(boolean enable) {
        videoCaptureEnabled = enable;
    }

    public synchronized boolean videoCaptureEnabled() {
        return videoCaptureEnabled;
    }

    public synchronized void enableVideoDisplay(boolean enable) {
        videoDisplayEnabled = enable;
    }

    public synchronized boolean videoDisplayEnabled() {
        return videoDisplayEnabled;
    }

    // ---- accounts ----

    public AccountCreator createAccountCreator(String xmlrpcUrl) {
        return new AccountCreator(this);
    }

    /** Called by AccountCreator.createProxyConfig(): registration goes Progress, then Ok. */
    synchronized void addProxyConfig(ProxyConfig config) {
        proxyConfigs.add(config);
        if (defaultProxyConfig == null) {
            defaultProxyConfig = config;
        }
        post(config, RegistrationState.Progress, "Refresh registration");
        post(config, RegistrationState.Ok, "Registration successful");
    }

    /** Makes an added config the default; null, or a config that was never added, clears it. */
    public synchronized void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config != null && proxyConfigs.contains(config) ? config : null;
    }

    public synchronized ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Removes every config; one that had started registering goes Cleared. */
    public synchronized void clearProxyConfig() {
        for (ProxyConfig config : proxyConfigs) {
            config.removed = true;
            post(config, RegistrationState.Cleared, "Unregistration done");
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    // ---- calls ----

    /**
     * "sip:user@host[:port]" or "user@host" as it is; a bare user name goes to the default
     * account's domain. Null when that makes no address.
     */
    public synchronized Address interpretUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String s = url.trim();
        if (s.indexOf('@') < 0 && defaultProxyConfig != null) {
            if (s.regionMatches(true, 0, "sip:", 0, 4)) {
                s = s.substring(4);
            }
            s = s + "@" + defaultProxyConfig.identityAddress.hostAndPort();
        }
        return Address.parse(s);
    }

    /** The call's own parameters, or new audio-only ones when call is null. */
    public synchronized CallParams createCallParams(Call call) {
        return new CallParams(call != null && call.params != null && call.params.videoEnabled());
    }

    /** Starts an outgoing call: OutgoingInit, OutgoingProgress, OutgoingRinging. */
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null) {
            return null;
        }
        Call call = new Call(this, false, address, params != null ? params : createCallParams(null));
        calls.add(call);
        currentCall = call;
        post(call, Call.State.OutgoingInit, "Starting outgoing call");
        post(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        post(call, Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    public synchronized Call getCurrentCall() {
        return currentCall;
    }

    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /**
     * The stand-in's entry for an incoming call (a network event in the real engine, which has no
     * such method): the call rings as IncomingReceived and is the current call if it is the only
     * one. Null when fromUri makes no address.
     */
    public synchronized Call receiveCall(String fromUri) {
        Address from = Address.parse(fromUri);
        if (from == null) {
            return null;
        }
        Call call = new Call(this, true, from, createCallParams(null));
        calls.add(call);
        if (calls.size() == 1) {
            currentCall = call;
        }
        post(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The stand-in's entry for the far end answering an outgoing call: Connected, StreamsRunning. */
    public synchronized void receiveAnswer(Call call) {
        if (call == null || call.incoming || call.answered || call.ended) {
            return;
        }
        call.answered = true;
        post(call, Call.State.Connected, "Connected");
        post(call, Call.State.StreamsRunning, "Streams running");
    }

    /** The stand-in's entry for the far end hanging up: End, then Released. */
    public void receiveHangup(Call call) {
        if (call != null) {
            end(call, "Call ended by remote");
        }
    }

    synchronized int end(Call call, String message) {
        if (call.ended || !calls.contains(call)) {
            return -1;
        }
        call.ended = true;
        post(call, Call.State.End, message);
        post(call, Call.State.Released, "Call released");
        return 0;
    }

    synchronized void setCurrentCall(Call call) {
        currentCall = call;
    }

    // ---- delivery: each step sets the state and tells the listeners, in iterate() ----

    synchronized void post(Call call, Call.State state, String message) {
        pending.add(() -> {
            synchronized (this) {
                boolean endStep = state == Call.State.End || state == Call.State.Released;
                if (call.ended && !endStep && call.state != null) {
                    return; // a step overtaken by the end of the call (its first state still comes)
                }
                call.state = state;
                if (state == Call.State.End && currentCall == call) {
                    currentCall = null;
                } else if (state == Call.State.Released) {
                    calls.remove(call);
                }
            }
            for (CoreListener listener : listeners) {
                listener.onCallStateChanged(this, call, state, message);
            }
        });
    }

    synchronized void post(ProxyConfig config, RegistrationState state, String message) {
        pending.add(() -> {
            synchronized (this) {
                if (state == RegistrationState.Cleared) {
                    if (config.state == RegistrationState.None || config.state == RegistrationState.Cleared) {
                        return; // never seen registering: nothing to clear
                    }
                } else if (config.removed) {
                    return; // removed before this step came
                }
                config.state = state;
            }
            for (CoreListener listener : listeners) {
                listener.onRegistrationStateChanged(this, config, state, message);
            }
        });
    }
}
