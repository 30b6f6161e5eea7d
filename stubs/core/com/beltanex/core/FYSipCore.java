// Stand-in for the native SIP/media engine's core. It runs in process and calls its listeners on
// the caller's thread: it keeps proxies, auth infos, calls and the mic/speaker state, answers
// PUBLISH itself (media-ip-filter with its media server list, the system property
// fysip.mediaServers; media-ip-set by keeping the data) and reports an echo delay of
// fysip.ecDelay ms. The far end of a call is driven through FYSipCall's remote...() methods and
// receiveCall().
package com.beltanex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FYSipCore {

    public enum RegistrationState {
        Ok, Cleared
    }

    private final List<CoreListener> listeners = new CopyOnWriteArrayList<CoreListener>();
    private final List<FYSipProxyConfig> proxies = new ArrayList<FYSipProxyConfig>();
    private FYSipProxyConfig defaultProxy;
    private final Map<String, String> authPasswords = new HashMap<String, String>();
    private final List<FYSipCall> calls = new CopyOnWriteArrayList<FYSipCall>();
    private final Map<String, String> publishedData = new HashMap<String, String>();
    private FYSipLogHandler logHandler;
    private boolean echoCancellation;
    private boolean micMuted;
    private boolean speakerEnabled;
    private String ringback;
    private int incomingCount;

    FYSipCore() {
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    public void setLogHandler(FYSipLogHandler handler) {
        logHandler = handler;
    }

    private void log(int level, String levelString, String msg) {
        if (logHandler != null) {
            logHandler.log("fysip", level, levelString, msg, null);
        }
    }

    public void enableEchoCancellation(boolean enabled) {
        echoCancellation = enabled;
    }

    /**
     * This device has no echo canceller of its own, so it needs the engine's when that is on.
     */
    public boolean needsEchoCanceler() {
        return echoCancellation;
    }

    public void startEchoCalibration() throws FYSipCoreException {
        if (!echoCancellation) {
            throw new FYSipCoreException("Echo cancellation is off");
        }
        int delay = Integer.getInteger("fysip.ecDelay", 120);
        log(4, "message", "Echo calibration done, delay " + delay + " ms");
        for (CoreListener listener : listeners) {
            listener.ecCalibrationResult(this, delay);
        }
    }

    public void setRingback(String path) {
        ringback = path;
    }

    public String getRingback() {
        return ringback;
    }

    //---------------------------------------------------------------------
    //---------------Accounts----------------------------------------------
    //---------------------------------------------------------------------

    public FYSipProxyConfig createProxyConfig(String identity) throws FYSipCoreException {
        return new FYSipProxyConfig(SipFactory.instance().createAddress(identity));
    }

    public void addProxyConfig(FYSipProxyConfig proxy) {
        proxies.add(proxy);
    }

    public void removeProxyConfig(FYSipProxyConfig proxy) {
        proxies.remove(proxy);
        if (proxy == defaultProxy) {
            defaultProxy = null;
        }
    }

    public FYSipProxyConfig[] getProxyConfigList() {
        return proxies.toArray(new FYSipProxyConfig[0]);
    }

    public void setDefaultProxyConfig(FYSipProxyConfig proxy) {
        defaultProxy = proxy;
    }

    public FYSipProxyConfig getDefaultProxyConfig() {
        return defaultProxy;
    }

    public void addAuthInfo(String username, String password, String domain) {
        authPasswords.put(username + "@" + domain, password);
    }

    public void clearAuthInfos() {
        authPasswords.clear();
    }

    public String getAuthPassword(String username, String domain) {
        return authPasswords.get(username + "@" + domain);
    }

    /**
     * A proxy with registration on and a password registers; any other is cleared.
     */
    public void refreshRegisters() {
        for (FYSipProxyConfig proxy : getProxyConfigList()) {
            String identity = proxy.getIdentity();
            boolean ok = proxy.registerEnabled()
                    && authPasswords.containsKey(identity.substring(4));
            proxy.setRegistered(ok);
            log(4, "message", "Register " + identity + ": " + (ok ? "ok" : "cleared"));
            for (CoreListener listener : listeners) {
                listener.registrationState(this, proxy, ok ? RegistrationState.Ok : RegistrationState.Cleared,
                        ok ? "Registration successful" : "Unregistration done");
            }
        }
    }

    //---------------------------------------------------------------------
    //---------------Calls-------------------------------------------------
    //---------------------------------------------------------------------

    public FYSipCallParams createDefaultCallParameters() {
        return new FYSipCallParams();
    }

    public FYSipCall invite(FYSipAddress to, FYSipCallParams params, String callId) {
        log(4, "message", "INVITE " + to.asStringUriOnly() + ", call id " + callId);
        FYSipCall call = new FYSipCall(this, callId, to, CallDirection.Outgoing);
        calls.add(call);
        changeState(call, FYSipCall.State.OutgoingInit, "Starting outgoing call");
        changeState(call, FYSipCall.State.OutgoingProgress, "Outgoing call in progress");
        return call;
    }

    /**
     * The far end calls: the default proxy's account gets the call only when it is registered.
     * Returns null when it is not.
     */
    public FYSipCall receiveCall(String fromNumber) {
        if (defaultProxy == null || !defaultProxy.isRegistered()) {
            log(8, "warning", "Incoming call from " + fromNumber + " refused: not registered");
            return null;
        }
        FYSipAddress from = new FYSipAddress(fromNumber, defaultProxy.getDomain());
        FYSipCall call = new FYSipCall(this, "incoming-" + (++incomingCount), from, CallDirection.Incoming);
        calls.add(call);
        changeState(call, FYSipCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    public void acceptCallWithParams(FYSipCall call, FYSipCallParams params) throws FYSipCoreException {
        if (call.getState() != FYSipCall.State.IncomingReceived) {
            throw new FYSipCoreException("Call is not ringing: " + call.getState());
        }
        changeState(call, FYSipCall.State.Connected, "Connected");
        changeState(call, FYSipCall.State.StreamsRunning, "Streams running");
    }

    public void terminateCall(FYSipCall call) {
        end(call, FYSipCall.State.CallEnd, "Call terminated");
    }

    public void terminateAllCalls() {
        for (FYSipCall call : calls) {
            terminateCall(call);
        }
    }

    /**
     * The call in progress: any call that is not an unanswered incoming one.
     */
    public FYSipCall getCurrentCall() {
        for (FYSipCall call : calls) {
            if (call.getState() != FYSipCall.State.IncomingReceived) {
                return call;
            }
        }
        return null;
    }

    public FYSipCall[] getCalls() {
        return calls.toArray(new FYSipCall[0]);
    }

    public boolean isIncall() {
        return !calls.isEmpty();
    }

    void changeState(FYSipCall call, FYSipCall.State state, String message) {
        call.setState(state);
        log(4, "message", "Call " + call.getCallId() + " " + state + ": " + message);
        for (CoreListener listener : listeners) {
            listener.callState(this, call, state, message);
        }
    }

    /**
     * state is CallEnd or Error; the call is released after it.
     */
    void end(FYSipCall call, FYSipCall.State state, String message) {
        if (!calls.remove(call)) {
            return;
        }
        changeState(call, state, message);
        changeState(call, FYSipCall.State.CallReleased, "Call released");
    }

    public void muteMic(boolean muted) {
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enabled) {
        speakerEnabled = enabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void sendDtmf(char dtmf) {
        FYSipCall call = getCurrentCall();
        if (call != null) {
            call.hearDigit(dtmf);
        }
    }

    /**
     * Plays the tone on this device; there is no sound here, so it is only logged.
     */
    public void playDtmf(char dtmf, int durationMs) {
        log(1, "debug", "Play DTMF " + dtmf + " for " + durationMs + " ms");
    }

    void dtmfFromRemote(FYSipCall call, char digit) {
        for (CoreListener listener : listeners) {
            listener.dtmfReceived(this, call, digit);
        }
    }

    //---------------------------------------------------------------------
    //---------------Publish-----------------------------------------------
    //---------------------------------------------------------------------

    public FYSipEvent publish(FYSipAddress to, String event, int expires, FYSipContent content) {
        String data = content == null ? null : content.getDataAsString();
        log(4, "message", "PUBLISH " + event + " to " + to.asStringUriOnly() + ": " + data);
        FYSipEvent sipEvent;
        PublishState state = PublishState.Ok;
        if ("media-ip-filter".equals(event)) {
            sipEvent = new FYSipEvent(event, "ip=" + System.getProperty("fysip.mediaServers", "127.0.0.1,127.0.0.2"));
        } else if ("media-ip-set".equals(event)) {
            publishedData.put(event, data == null ? null : data.trim());
            sipEvent = new FYSipEvent(event, "");
        } else {
            sipEvent = new FYSipEvent(event, "");
            state = PublishState.Error;
        }
        for (CoreListener listener : listeners) {
            listener.publishStateChanged(this, sipEvent, state);
        }
        return sipEvent;
    }

    /**
     * The data that the last PUBLISH of this event carried, without its line end.
     */
    public String getPublishedData(String event) {
        return publishedData.get(event);
    }
}
