package com.beltanex.sdk;

/**
 * Classes interested in receiving call events should implement this.
 */
public interface FYCallListener {
    /**
     * When Call failed.
     */
    void onCallFailed(FYError error);

    /**
     * On incoming call.
     */
    void onIncomingCall(String peerName);

    /**
     * On outgoing call.
     */
    void onOutgoingCall(String peerName);

    /**
     * When call running.
     */
    void onCallRunning(String peerName);

    /**
     * On call end.
     */
    void onCallEnd();

    /**
     * 回拔成功.
     */
    void onCallbackSuccessful();

    /**
     * 回拔失败.
     */
    void onCallbackFailed(FYError error);

    /**
     * When call alerting.
     */
    void onCallAlerting(String peerName);

    /**
     * 接收dtmf信息.
     */
    void onDtmfReceived(char dtmf);
}
