// Stand-in for the native SIP/media engine's API: one call. The remote...() methods are the far
// end's part, for the host (a test or the example) to drive.
package com.beltanex.core;

public class FYSipCall {

    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Error, CallEnd, CallReleased
    }

    private final FYSipCore core;
    private final String callId;
    private final FYSipAddress remoteAddress;
    private final CallDirection direction;
    private State state;
    private final StringBuilder digitsHeardByRemote = new StringBuilder();

    FYSipCall(FYSipCore core, String callId, FYSipAddress remoteAddress, CallDirection direction) {
        this.core = core;
        this.callId = callId;
        this.remoteAddress = remoteAddress;
        this.direction = direction;
    }

    public State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    public String getCallId() {
        return callId;
    }

    public FYSipAddress getRemoteAddress() {
        return remoteAddress;
    }

    public CallDirection getDirection() {
        return direction;
    }

    void hearDigit(char digit) {
        digitsHeardByRemote.append(digit);
    }

    public void remoteRing() {
        core.changeState(this, State.OutgoingRinging, "Remote ringing");
    }

    public void remoteAnswer() {
        core.changeState(this, State.Connected, "Connected");
        core.changeState(this, State.StreamsRunning, "Streams running");
    }

    public void remoteDecline() {
        core.end(this, State.CallEnd, "Call declined");
    }

    /**
     * reason is the SIP reason phrase, e.g. "Busy here".
     */
    public void remoteFail(String reason) {
        core.end(this, State.Error, reason);
    }

    public void remoteHangUp() {
        core.end(this, State.CallEnd, "Call terminated");
    }

    public void remoteSendDtmf(char digit) {
        core.dtmfFromRemote(this, digit);
    }

    /**
     * The DTMF digits the local side sent on this call, in order.
     */
    public String getDigitsHeardByRemote() {
        return digitsHeardByRemote.toString();
    }
}
