// Stand-in for the native SIP/media engine's API: the engine's events. Every method does nothing
// until overridden.
package com.beltanex.core;

public class CoreListener {

    public void registrationState(FYSipCore core, FYSipProxyConfig proxy, FYSipCore.RegistrationState state, String message) {
    }

    public void callState(FYSipCore core, FYSipCall call, FYSipCall.State state, String message) {
    }

    public void dtmfReceived(FYSipCore core, FYSipCall call, int dtmf) {
    }

    public void publishStateChanged(FYSipCore core, FYSipEvent event, PublishState state) {
    }

    /**
     * delayMs is the echo delay that calibration measured.
     */
    public void ecCalibrationResult(FYSipCore core, int delayMs) {
    }
}
