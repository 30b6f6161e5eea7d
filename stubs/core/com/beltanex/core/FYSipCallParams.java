// Stand-in for the native SIP/media engine's API: the media parameters of a call.
package com.beltanex.core;

public class FYSipCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enabled) {
        lowBandwidth = enabled;
    }
}
