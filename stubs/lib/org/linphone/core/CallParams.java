/*
 * Stand-in for org.linphone.core.CallParams (the Linphone SIP engine can't be had here): the
 * parameters of a call; only the video switch is kept.
 */
package org.linphone.core;

public class CallParams {
    private boolean videoEnabled;

    CallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void enableVideo(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }
}
