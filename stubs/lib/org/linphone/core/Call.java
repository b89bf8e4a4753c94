/*
 * Stand-in for org.linphone.core.Call (the Linphone SIP engine can't be had here): one call of the
 * core, whose state changes reach the core's listeners on the next Core.iterate().
 */
package org.linphone.core;

public class Call {
    /** The call states the app compares, numbered as the engine numbers them (before 4.5). */
    public enum State {
        IncomingReceived(1), OutgoingInit(2), OutgoingProgress(3), OutgoingRinging(4),
        Connected(6), StreamsRunning(7), Paused(9), Resuming(10), Referred(11), Error(12), End(13),
        PausedByRemote(14), UpdatedByRemote(15), IncomingEarlyMedia(16), Updating(17), Released(18),
        EarlyUpdatedByRemote(19), EarlyUpdating(20);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    final Core core;
    final boolean incoming;
    final Address remoteAddress;
    CallParams params;
    /** The last state delivered to the listeners. */
    volatile State state;
    /** Set at once (on the caller's thread) when the call is answered or ended. */
    boolean answered;
    boolean ended;

    Call(Core core, boolean incoming, Address remoteAddress, CallParams params) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.params = params;
    }

    /** Answers an incoming call that rings: Connected, then StreamsRunning. 0, or -1 if it can't. */
    public int acceptWithParams(CallParams params) {
        synchronized (core) {
            if (!incoming || answered || ended) {
                return -1;
            }
            answered = true;
            if (params != null) {
                this.params = params;
            }
            core.setCurrentCall(this);
            core.post(this, State.Connected, "Connected");
            core.post(this, State.StreamsRunning, "Streams running");
            return 0;
        }
    }

    /** Hangs up (or declines) the call: End, then Released. 0, or -1 if it already ended. */
    public int terminate() {
        return core.end(this, "Call terminated");
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String toString() {
        return "Call[" + (incoming ? "from " : "to ") + remoteAddress + ", " + state + "]";
    }
}
