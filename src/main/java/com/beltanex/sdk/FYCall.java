/*
 * Singleton front end that places, answers and controls voice calls. The public call methods check
 * their input, store the number being called, clear the old call ids, then hand a request to
 * TaskExecutor; problems go to the static listener list as error codes. Task results return
 * through onTaskCompleted and onTaskFailed, which store the server's call id and callee. A network
 * call then waits for the prober's onError before starting the SIP call, while a voice message
 * starts it at once. SIP state changes arrive on SipCallListener, move to the main thread, are
 * filtered by the stored call id and become FYCallListener events. init must run first to set the
 * context and register with the core.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.base.MainThread;
import com.beltanex.base.NetworkUtils;
import com.beltanex.base.SdkCore;
import com.beltanex.core.CallDirection;
import com.beltanex.core.CoreListener;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCallParams;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.task.BaseTask;
import com.beltanex.sdk.task.CallCallbackTask;
import com.beltanex.sdk.task.CallNetworkTask;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.task.TaskListener;
import com.beltanex.sdk.task.TaskVoiceMessage;
import com.beltanex.sdk.util.NetUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 呼叫服务
 */
public class FYCall implements TaskListener {
    /**
     * The list is shared by all callers; each notify loop walks a snapshot, so a listener may
     * remove itself while it is called. Listeners are called in insertion order.
     */
    private static List<FYCallListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set only by init and null until then; it is handed to every submitted task, to the
     * network-speed check in answerCall and to ProberManager.
     */
    private Context context;
    /**
     * Created once in the constructor; the same object is removed and added again on each init, so
     * it is registered with the core at most once.
     */
    private SipCallListener sipListener;
    /** 当前呼叫的callId */
    private String callId;
    /** 本次呼出的号码或账号id */
    private String lastNumber;
    /** 服务端返回的被叫号码，用于发起SIP呼叫 */
    private String targetNumber;

    /**
     * 获取 FYCall 实例.
     *
     * @return FYCall 实例
     */
    public static FYCall instance() {
        // The holder class is loaded on the first call here, so the one instance is built lazily,
        // and JVM class initialisation keeps that thread-safe without locking.
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        static final FYCall INSTANCE = new FYCall();
    }

    /**
     * FYCall 构造函数. 私有, 外部只允许通过instance()创建
     * @see {@link #instance()}
     */
    private FYCall() {
        // The listener is only created here; nothing reaches the SIP core until init registers it.
        this.sipListener = new SipCallListener();
    }

    /**
     * Add call listener.
     *
     * @param listener listener to be added
     */
    public static void addListener(FYCallListener listener) {
        // A null listener is logged and dropped, so the notify loops should never find null
        // entries, although they still check for them.
        if (listener != null) {
            listeners.add(listener);
        } else {
            FyLog.logInfo("FYCallListener add failed, listener is null.");
        }
    }

    /**
     * Remove call listener.
     *
     * @param listener listener to be removed
     */
    public static void removeListener(FYCallListener listener) {
        // Removing a listener that was never added, or null, leaves the list unchanged.
        listeners.remove(listener);
    }

    /**
     * 初始化 FYCall.
     *
     * @param context SDK调用方的context
     */
    public void init(Context context) {
        // If the SIP core does not exist yet, the context is still stored but sipListener stays
        // unregistered, and nothing in this class registers it later, so init must run again once
        // the core is up.
        this.context = context;
        FYSipCore core = SdkCore.getCoreOrNull();
        if (core != null) {
            // Removing before adding keeps repeated init calls from registering the listener twice
            // and sending each call state twice.
            core.removeListener(sipListener);
            core.addListener(sipListener);
        }
    }

    //---------------------------------------------------------------------
    //---------------Call------------------------------------------------
    //---------------------------------------------------------------------

    /**
     * 网络呼叫. <br>
     * FYCallListener.onCallFailed(error)
     * <ul>
     * <li>302101：网络异常或服务异常，可重试</li>
     * <li>302102：电话号码为空，参数错误</li>
     * <li>302103：隐号设置异常，参数错误</li>
     * <li>302104：账号异常，未登录</li>
     * <li>302106：已经有电话，再打电话会异常</li>
     * </ul>
     * <p>
     * <ul>
     * <li>302201：未开通全球通</li>
     * <li>302202：被叫拒绝</li>
     * <li>302203：被叫忙</li>
     * <li>302204：被叫无响应</li>
     * <li>302205：呼叫间隔过短</li>
     * <li>302206：呼叫禁用</li>
     * <li>302207：被叫临时断开连接，可重试</li>
     * <li>302208：呼叫被服务器终止了，可重试</li>
     * <li>302209：被叫未查询到，没有这个号码</li>
     * <li>302210：呼叫余额不足</li>
     * </ul>
     *
     * @param fyAccountId 用户的账号id
     * @param showNumberType <br>
     *            隐私号配置参数, 可选值：<br>
     *            {@value #SHOW_NUMBER_DEFAULT} 表示使用隐私号默认配置.<br>
     *            {@value #SHOW_NUMBER_ON} 表示强制打开隐私号 <br>
     *            {@value #SHOW_NUMBER_OFF} 表示强制关闭隐私号<br>
     * @param needRecord 是否提交通话录音<br>
     * @param extraData 用户自定义要跟踪保存的业务数据.<br>
     *            如果不需要可传null<br>
     */
    public void networkCall(String fyAccountId, int showNumberType, boolean needRecord, String extraData) {
        FyLog.logUserEvent("FYCall", "invoke networkCall(), fyAccountId:" + fyAccountId
                + ", showNumberType:" + showNumberType + ", isRecord:" + needRecord + ", extraData:" + extraData);
        // checkCallArgs reports its own error through onCallFailed, so this method just returns.
        if (!checkCallArgs(fyAccountId, showNumberType)) {
            return;
        }
        if (!FYClient.isConnected()) {
            reportError(302104, 0, null);
            return;
        }
        // Clearing callId means handleCallState accepts state events from any SIP call until the
        // server's call id is stored in onTaskCompleted.
        callId = null;
        lastNumber = fyAccountId;
        targetNumber = null;
        // Nothing is dialled here; the SIP call starts only after the task completes and the
        // prober calls proberListener.onError.
        TaskExecutor.submitCallNetwork(context, this, fyAccountId, showNumberType, needRecord, extraData);
    }

    /**
     * 直接呼叫. <br>
     * FYCallListener.onCallFailed(error)
     * <ul>
     * <li>302101：网络异常或服务异常，可重试</li>
     * <li>302102：电话号码为空，参数错误</li>
     * <li>302103：隐号设置异常，参数错误</li>
     * <li>302104：账号异常，未登录</li>
     * <li>302106：已经有电话，再打电话会异常</li>
     * </ul>
     * <p>
     * <ul>
     * <li>302201：未开通全球通</li>
     * <li>302202：被叫拒绝</li>
     * <li>302203：被叫忙</li>
     * <li>302204：被叫无响应</li>
     * <li>302205：呼叫间隔过短</li>
     * <li>302206：呼叫禁用</li>
     * <li>302207：被叫临时断开连接，可重试</li>
     * <li>302208：呼叫被服务器终止了，可重试</li>
     * <li>302209：被叫未查询到，没有这个号码</li>
     * <li>302210：呼叫余额不足</li>
     * </ul>
     *
     * @param number 对方的电话号码
     * @param showNumberType <br>
     *            隐私号配置参数, 可选值：<br>
     *            {@value #SHOW_NUMBER_DEFAULT} 表示使用隐私号默认配置.<br>
     *            {@value #SHOW_NUMBER_ON} 表示强制打开隐私号 <br>
     *            {@value #SHOW_NUMBER_OFF} 表示强制关闭隐私号<br>
     * @param needRecord 是否提交通话录音<br>
     * @param extraData 用户自定义要跟踪保存的业务数据.<br>
     *            如果不需要可传null<br>
     */
    public void directCall(String number, int showNumberType, boolean needRecord, String extraData) {
        FyLog.logUserEvent("FYCall", "invoke directCall(), number:" + number
                + ", showNumberType:" + showNumberType + ", isRecord:" + needRecord + ", extraData:" + extraData);
        if (!checkCallArgs(number, showNumberType)) {
            return;
        }
        // As in networkCall, this check comes after checkCallArgs, so a bad number is reported as
        // 302102 even when the client is offline.
        if (!FYClient.isConnected()) {
            reportError(302104, 0, null);
            return;
        }
        callId = null;
        lastNumber = number;
        targetNumber = null;
        // Like the other call paths, this resets callId, lastNumber and targetNumber before
        // submitting, so events from an earlier call are not filtered out by a stale id.
        TaskExecutor.submitDirectCall(context, this, number, showNumberType, needRecord, extraData);
    }

    /**
     * 手机回拔. <br>
     * FYCallListener.onCallbackFailed(error)
     * <ul>
     * <li>302102：电话号码为空，参数错误</li>
     * <li>302103：隐号设置异常，参数错误</li>
     * </ul>
     *
     * @param number <br>
     *            发起呼叫的电话号码<br>
     *            一般为发起呼叫方的电话号码<br>
     * @param showNumberType <br>
     *            隐私号配置参数, 可选值：<br>
     *            {@value #SHOW_NUMBER_DEFAULT} 表示使用隐私号默认配置.<br>
     *            {@value #SHOW_NUMBER_ON} 表示强制打开隐私号 <br>
     *            {@value #SHOW_NUMBER_OFF} 表示强制关闭隐私号<br>
     * @param needRecord 是否提交通话录音<br>
     * @param extraData 用户自定义要跟踪保存的业务数据.<br>
     *            如果不需要可传null<br>
     */
    public void callback(String number, int showNumberType, boolean needRecord, String extraData) {
        FyLog.logUserEvent("FYCall", "invoke callback(), number:" + number
                + ", showNumberType:" + showNumberType + ", isRecord:" + needRecord + ", extraData:" + extraData);
        // Unlike the other call methods, callback reports bad input through onCallbackFailed, not
        // onCallFailed, and does not check the SDK state, the connection or an existing call.
        if (TextUtils.isEmpty(number)) {
            notifyCallbackFailed(new FYError(302102, 0));
            return;
        }
        if (!(showNumberType == SHOW_NUMBER_DEFAULT || showNumberType == SHOW_NUMBER_ON
                || showNumberType == SHOW_NUMBER_OFF)) {
            notifyCallbackFailed(new FYError(302103, 0));
            return;
        }
        callId = null;
        lastNumber = number;
        targetNumber = null;
        // Success ends in onTaskCompleted with task id 65, which stores the call id and fires
        // onCallbackSuccessful; nothing here starts a SIP call.
        TaskExecutor.submitCallback(context, this, number, showNumberType, needRecord, extraData);
    }

    /**
     * 发送语音消息. <br>
     * 账号id为空时回调 FYCallListener.onCallbackFailed(error)
     * <ul>
     * <li>303000：参数错误</li>
     * </ul>
     *
     * @param fyAccountId fyAccountId
     * @param extraData <br>
     *            用户自定义要跟踪保存的业务数据.<br>
     */
    public void sendVoiceMessage(String fyAccountId, String extraData) {
        FyLog.logUserEvent("FYCall", "invoke sendVoiceMessage(), fyAccountId:" + fyAccountId + ", extraData:" + extraData);
        // No call fields are reset here, so callId and targetNumber are only replaced when the
        // task completes.
        if (TextUtils.isEmpty(fyAccountId)) {
            notifyCallbackFailed(new FYError(303000, 0));
            return;
        }
        // On success the task completes with task id 68, which starts the SIP call directly without
        // probing.
        TaskExecutor.submitVoiceMessage(context, this, fyAccountId, extraData);
    }

    /**
     * 显示隐私号默认配置.
     */
    public static final int SHOW_NUMBER_DEFAULT = 0;
    /**
     * 强制显示隐私号
     */
    public static final int SHOW_NUMBER_ON = 1;
    /**
     * 强制隐藏隐私号
     */
    public static final int SHOW_NUMBER_OFF = 2;

    /**
     * 呼叫相关参数校验
     *
     * @param number <br>
     *            对方的电话号码或账号id<br>
     * @param showNumberType <br>
     *            隐私号配置参数, 可选值：<br>
     *            {@link #SHOW_NUMBER_DEFAULT} 表示使用隐私号默认配置.<br>
     *            {@link #SHOW_NUMBER_ON} 表示强制打开隐私号 <br>
     *            {@link #SHOW_NUMBER_OFF} 表示强制关闭隐私号<br>
     *
     * @return 校验通过返回true,否则返回false
     */
    private static boolean checkCallArgs(String number, int showNumberType) {
        // A failed sanity check is only logged, so listeners get no error callback in this case.
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "checkCallArgs() sanityCheck false");
            return false;
        }

        // The checks run in a fixed order and stop at the first failure, so each call reports
        // exactly one error. For example, an empty number with showNumberType 5 reports only
        // 302102.
        if (TextUtils.isEmpty(number)) {
            reportError(302102, 0, null);
            return false;
        }
        if (!(showNumberType == SHOW_NUMBER_DEFAULT || showNumberType == SHOW_NUMBER_ON
                || showNumberType == SHOW_NUMBER_OFF)) {
            reportError(302103, 0, null);
            return false;
        }

        // getCore() is called without a null check here; that relies on the sanity check above.
        FYSipCall call = SdkCore.getCore().getCurrentCall();
        if (call != null) {
            FyLog.logInfo("Already have a call, can not call out.");
            reportError(302106, 0, null);
            return false;
        }

        return true;
    }

    /**
     * 获取当前呼叫的callId
     *
     * @return 呼叫空闲时，返回null
     */
    public String getCallId() {
        // Null until a task stores the server's id, and cleared again when the SIP layer reports
        // CallReleased.
        return callId;
    }

    /**
     * 挂断电话. <br>
     * FYCallListener.onCallEnd()
     */
    public void endCall() {
        // The log shows the stored callId, which may be null even while a SIP call exists.
        FyLog.logUserEvent("FYCall", "invoke endCall():" + callId);
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "endCall() sanityCheck false");
            return;
        }

        FYSipCore core = SdkCore.getCore();
        FYSipCall call = core.getCurrentCall();
        // With no current call, every call the core holds is ended, which also covers calls still
        // ringing.
        if (call != null) {
            core.terminateCall(call);
        } else {
            FyLog.logUserEvent("FYCall", "currentCall is null, end all calls!");
            core.terminateAllCalls();
        }
    }

    /**
     * 接听电话.
     */
    public void answerCall() {
        FyLog.logUserEvent("FYCall", "invoke answerCall().");
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "answerCall() sanityCheck false");
            return;
        }

        FYSipCore core = SdkCore.getCore();
        FYSipCall call = core.getCurrentCall();
        // When no call is current, the core's calls are scanned for one in IncomingReceived. The
        // loop does not break, so if several match, the last one in the array is answered.
        if (call == null) {
            FYSipCall[] calls = core.getCalls();
            for (FYSipCall sipCall : calls) {
                if (sipCall != null && FYSipCall.State.IncomingReceived == sipCall.getState()) {
                    call = sipCall;
                }
            }
            if (call == null) {
                FyLog.logInfo("There's no call to answer.");
                // 302105 is reported through onCallFailed, the same callback used for outgoing
                // call errors.
                reportError(302105, 0, null);
                return;
            }
        }

        FYSipCallParams params = core.createDefaultCallParameters();
        params.setVideoEnabled(false); // 视频禁用
        // Low-bandwidth mode is turned on whenever NetworkUtils does not report a high-speed
        // network.
        boolean low = !NetworkUtils.isHighSpeed(context); // 判断是否为2G网络
        if (low) {
            params.enableLowBandwidth(true);
            FyLog.logDebug();
        }

        // A failed accept is only logged; listeners hear nothing from here.
        boolean ret = SdkCore.getInstance().acceptCall(call, params);
        if (!ret) {
            FyLog.logUserEvent("FYCall", "Answer call failed");
        }
    }

    /**
     * 拒接电话.
     */
    public void rejectCall() {
        FyLog.logUserEvent("FYCall", "invoke rejectCall()");
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "rejectCall() sanityCheck false");
            return;
        }

        // Rejecting works the same way as endCall: the current call is ended, or all calls if none
        // is current.
        FYSipCall curCall = SdkCore.getCore().getCurrentCall();
        if (curCall != null) {
            SdkCore.getCore().terminateCall(curCall);
        } else {
            FyLog.logUserEvent("FYCall", "Current call is null, reject all calls.");
            SdkCore.getCore().terminateAllCalls();
        }
    }

    /**
     * Mute the current call. <br>
     *
     * @param muted true mantains the call on mute, false unmutes.
     */
    public void setMuteEnabled(boolean muted) {
        // The request is ignored when no call is active, and any exception from the core is logged
        // and swallowed, so callers never see a failure.
        try {
            FyLog.logUserEvent("FYCall", "setMuteEnabled:" + muted);
            if (isInCall()) {
                SdkCore.getCore().muteMic(muted);
            }
        } catch (Exception e) {
            FyLog.logError("setMute error:" + e.getMessage());
        }
    }

    /**
     * returns the state of the mic for the current call. <br>
     *
     * @return true if current call has the mic muted.
     */
    public boolean isMuted() {
        // Returns false when the SDK state check fails, which looks the same as an unmuted mic.
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "isMuted() sanityCheck false");
            return false;
        }

        return SdkCore.getCore().isMicMuted();
    }

    /**
     * 设置扬声器 <br>
     *
     * @param enabled true to move to loudspeaker and false to earpiece.
     */
    public void setSpeakerEnabled(boolean enabled) {
        // Like setMuteEnabled, this does nothing outside a call and swallows exceptions.
        try {
            FyLog.logUserEvent("FYCall", "setSpeakerEnabled:" + enabled);
            if (isInCall()) {
                if (enabled) {
                    SdkCore.getInstance().enableSpeaker();
                } else {
                    SdkCore.getInstance().disableSpeaker();
                }
            }
        } catch (Exception e) {
            FyLog.logError("setSpeaker error:" + e.getMessage());
        }
    }

    /**
     * 获取当前是否为扬声器. <br>
     *
     * @return true is loudspeaker is enable.
     */
    public boolean isSpeakerEnabled() {
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "isSpeakerEnabled sanityCheck false");
            return false;
        }

        return SdkCore.getCore().isSpeakerEnabled();
    }

    /**
     * 获取当前是否处于通电中, 包括通话中或已接听但没有通话.
     *
     * @return true表示正在通信中.
     */
    public boolean isInCall() {
        // Any missing core or exception counts as not in a call, so callers that check isInCall
        // never throw from here.
        try {
            FYSipCore core = SdkCore.getCore();
            if (core == null) return false;
            return core.isIncall();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 停止电话铃声. <br>
     * 手机在收到来电时, 会响铃, 若用户已知晓, 可调此方法停止电话铃声.
     */
    public void stopRinging() {
        FyLog.logUserEvent("FYCall", "invoke stopRinging()");
        // Ringing is stopped only while isInCall is true; otherwise the request is just logged.
        if (isInCall()) {
            SdkCore sipMgr = SdkCore.getInstance();
            if (sipMgr != null) {
                sipMgr.stopRinging();
            }
        } else {
            FyLog.logInfo("Not incall, can not stop ring.");
        }
    }

    /**
     * 在通电中发送dtmf
     *
     * @param dtmf 0~9,A,B,C,D,*,#
     */
    public void sendDtmf(char dtmf) {
        FyLog.logUserEvent("FYCall", "invoke sendDtmf():" + dtmf);
        if (!SdkCore.sanityCheck()) {
            FyLog.logUserEvent("FYCall", "sendDtmf() sanityCheck false");
            return;
        }
        // The tone is sent to the peer first and then passed to playDtmf; neither step checks that
        // a call is active.
        FYSipCore core = SdkCore.getCore();
        core.sendDtmf(dtmf);
        core.playDtmf(dtmf, 100);
    }

    /**
     * Shared by the voice-message path and the prober callback; the number given is the callee
     * returned by the server, not the one the user typed.
     */
    private void startSipCall(final String number) {
        if (!SdkCore.sanityCheck()) {
            // Here the sanity check does report, as 302101 with SIP code 30101, because a call was
            // already requested from the server.
            reportError(302101, 30101, null);
            return;
        }
        if (!FYClient.isConnected()) {
            reportError(302104, 0, null);
            return;
        }
        FyLog.logUserEvent("FYCall", "SIP NewOutgoingCall, number:" + number + ", callId:" + callId);
        // SIP的newOutgoingCall
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // The Runnable reads callId when it runs, not when it is posted, so it sends the
                // id held at that moment. The number is passed both as target and as display name.
                SdkCore.getInstance().newOutgoingCall(number, number, callId);
            }
        });
    }

    //---------------------------------------------------------------------
    //---------------Call------------------------------------------------
    //---------------------------------------------------------------------
    private static void reportError(int errorCode, int sipErrorCode, String sipMessage) {
        // Every error from outgoing-call paths funnels through here into onCallFailed; errors from
        // callback() and sendVoiceMessage use notifyCallbackFailed.
        notifyCallFailed(new FYError(errorCode, sipErrorCode, sipMessage));
    }

    private static void notifyCallFailed(FYError error) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onCallFailed(error);
            }
        }
    }

    private static void notifyCallbackSuccessful() {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onCallbackSuccessful();
            }
        }
    }

    private static void notifyCallbackFailed(FYError error) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onCallbackFailed(error);
            }
        }
    }

    /**
     * 和Sip call进行通信的监听器
     */
    private final class SipCallListener extends CoreListener {
        @Override
        public void callState(FYSipCore core, FYSipCall call, FYSipCall.State state, String message) {
            // Listeners always run on the main thread: events from other threads are posted there,
            // while main-thread events are handled at once.
            if (NetUtils.isMainThread()) {
                handleCallState(call, state, message);
            } else {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // call state暂时没用core参数
                        handleCallState(call, state, message);
                    }
                });
            }
        }

        private void handleCallState(FYSipCall call, FYSipCall.State state, String message) {
            String callId = call.getCallId();
            // Events from a SIP call whose id differs from the stored callId are dropped. While
            // callId is null, events from any call pass.
            if (FYCall.this.callId != null && !FYCall.this.callId.equals(callId)) {
                FyLog.logDebug();
                FyLog.logDebug();
                return;
            }

            FYSipAddress address = call.getRemoteAddress();
            // The peer name starts empty, so the URI fallback below runs only when the address
            // exists but has no display name.
            String peerName = "";
            if (address != null) {
                peerName = address.getDisplayName();
            }
            if (peerName == null) {
                peerName = address.asStringUriOnly();
                // For example, the URI "sip:1001@host" becomes "1001@host" after the prefix is
                // removed, then "1001" after the split on '@'.
                if (peerName.contains("sip:")) {
                    peerName = peerName.replace("sip:", "");
                }
                if (peerName.contains("@")) {
                    peerName = peerName.split("@")[0];
                }
            }

            String peerNameFinal = peerName;
            // For outgoing calls, listeners see the number the user dialled rather than the
            // address the SIP layer reports.
            if (call.getDirection() == CallDirection.Outgoing && !TextUtils.isEmpty(lastNumber)) {
                peerNameFinal = lastNumber;
            }

            FyLog.logDebug();
            FyLog.logDebug();

            FyLog.logUserEvent("FYCall", "callState:" + state + ", message:" + message);

            if (state == FYSipCall.State.OutgoingInit) {
                // onOutgoingCall gets lastNumber directly, which may be null if no call method set
                // it first.
                notifyOutgoingCall(lastNumber);
            } else if (state == FYSipCall.State.IncomingReceived) {
                notifyIncomingCall(peerNameFinal);
            } else if (state == FYSipCall.State.Error) {
                handleCallFailed(message);
            } else if (state == FYSipCall.State.CallEnd) {
                // A declined call ends with onCallFailed(302202) instead of onCallEnd, so
                // listeners get exactly one of these for that message.
                if ("Call declined".equalsIgnoreCase(message)) {
                    reportError(302202, 0, null);
                } else {
                    notifyCallEnd();
                }
            } else if (state == FYSipCall.State.StreamsRunning) {
                // when the call is running (connected)
            } else if (state == FYSipCall.State.Connected) {
                // Connected, not StreamsRunning, is what fires onCallRunning; StreamsRunning is
                // ignored.
                notifyCallRunning(peerNameFinal);
            } else if (state == FYSipCall.State.OutgoingEarlyMedia || state == FYSipCall.State.OutgoingRinging) {
                notifyCallAlerting(peerNameFinal);
            } else if (state == FYSipCall.State.CallReleased) {
                // 底层释放掉Call对象后，清除本次呼叫的状态
                FYCall.this.callId = null;
                lastNumber = null;
                targetNumber = null;
                // Releasing the call also clears the stored call state, so the next call starts
                // with no id filter.
                FYClient.instance().setRegisterEnabled(false);
            }
        }

        /**
         * 收到dtmf.
         *
         * @param value
         *            dtmf字符
         */
        @Override
        public void dtmfReceived(FYSipCore core, FYSipCall call, int value) {
            // The SIP layer delivers the tone as an int, which is cast straight to a char; for
            // example, 35 becomes '#'.
            final char dtmf = (char) value;
            FyLog.logDebug();
            if (NetUtils.isMainThread()) {
                notifyDtmfReceived(dtmf);
            } else {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDtmfReceived(dtmf);
                    }
                });
            }
        }
    }

    /**
     * 电话呼叫失败
     *
     * @param message
     *            错误码 eg."Request timeout"
     */
    private void handleCallFailed(String message) {
        // Each known SIP reason text maps to one error code. The match ignores case except for
        // "Not Online", which must match exactly. For example, "busy here" gives 302203, while
        // "not online" falls through to 302101.
        if ("Call declined".equalsIgnoreCase(message)) {
            reportError(302202, 0, null);
        } else if ("Not Online".equals(message)) {
            // 没有全球通，无法提供呼叫服务
            reportError(302201, 0, null);
        } else if ("Request Timeout".equalsIgnoreCase(message)) {
            reportError(302204, 0, null);
        } else if ("Busy here".equalsIgnoreCase(message)) {
            reportError(302203, 0, null);
        } else if ("Forbidden".equalsIgnoreCase(message)) {
            reportError(302206, 0, null);
        } else if ("Temporarily unavailable".equalsIgnoreCase(message)) {
            reportError(302207, 0, null);
        } else if ("Interval too brief".equalsIgnoreCase(message)) {
            reportError(302205, 0, null);
        } else if ("Request terminated".equalsIgnoreCase(message)) {
            reportError(302208, 0, null);
        } else if ("Not Found".equalsIgnoreCase(message)) {
            reportError(302209, 0, null);
        } else if ("Payment Required scs;cause=2;text=\"no balance\"".equalsIgnoreCase(message)) {
            reportError(302210, 0, null);
        } else {
            FyLog.logInfo("call", "handleCallFailed:" + message);
            // Unknown reasons become the retryable 302101 with SIP code 30100, and the raw message
            // is passed on so listeners can still see it.
            reportError(302101, 30100, message);
        }
    }

    /**
     * Each of these notify helpers walks the copy-on-write list in insertion order, skipping null
     * entries.
     */
    private void notifyOutgoingCall(String peerName) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onOutgoingCall(peerName);
            }
        }
    }

    private void notifyIncomingCall(String peerName) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onIncomingCall(peerName);
            }
        }
    }

    private void notifyCallRunning(String peerName) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onCallRunning(peerName);
            }
        }
    }

    private void notifyCallEnd() {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onCallEnd();
            }
        }
    }

    private void notifyCallAlerting(String peerName) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onCallAlerting(peerName);
            }
        }
    }

    private void notifyDtmfReceived(char dtmf) {
        for (FYCallListener listener : listeners) {
            if (listener != null) {
                listener.onDtmfReceived(dtmf);
            }
        }
    }

    //---------------------------------------------------------------------
    //---------------Task------------------------------------------------
    //---------------------------------------------------------------------
    @Override
    public void onTaskCompleted(int taskId, BaseTask task) {
        // Logs are flushed before any task result is handled.
        FyLog.logFlush();
        switch (taskId) {
            case 64: { // 网络呼叫
                CallNetworkTask t = (CallNetworkTask) task;
                // The server's call id is stored before the SIP call starts, so later state events
                // are filtered to this call.
                callId = t.getFyCallId();
                targetNumber = t.getServerCallee();
                // 启动网络探测，并设置探测监听器
                ProberManager.getInstance(context).setListener(proberListener).start();
                break;
            }
            case 65: { // 回拨
                CallCallbackTask t = (CallCallbackTask) task;
                callId = t.getFyCallId();
                // A successful callback only notifies listeners; no SIP call is placed for this
                // task.
                notifyCallbackSuccessful();
                break;
            }
            case 68: { // 语音消息
                TaskVoiceMessage t = (TaskVoiceMessage)task;
                callId = t.getFyCallId();
                targetNumber = t.getPhoneNumber();
                // The voice-message path starts the SIP call as soon as the server returns the
                // callee.
                startSipCall(targetNumber);
                break;
            }
            default: {
                // Completions with any other task id are only logged; no state changes and no
                // listener is told.
                FyLog.logEnd();
                break;
            }
        }
    }

    @Override
    public void onTaskFailed(int taskId, FYError error) {
        FyLog.logFlush();
        switch (taskId) {
            // The network-call failure has no extra callback of its own; it is reported only
            // through the shared onCallFailed below.
            case 64: {
                break;
            }
            case 65: {
                // For the callback task, listeners get onCallbackFailed here and then onCallFailed
                // again below with the same error.
                notifyCallbackFailed(error);
                break;
            }
            default: {
                FyLog.logEnd();
                break;
            }
        }

        // This runs for every task id, after any per-task notification above, so every failure
        // reaches onCallFailed once.
        notifyCallFailed(error);
    }

    //---------------------------------------------------------------------
    //-------------Prober--------------------------------------------------
    //---------------------------------------------------------------------
    private ErrorListener proberListener = new ErrorListener() {
        @Override
        public void onError(int errorCode) {
            // The SIP call starts on any onError, whatever the error code, so the prober result
            // decides only when dialling happens, not whether it happens.
            FyLog.logFlush();
            startSipCall(targetNumber);
            // The listener is cleared after the call starts, so later prober events cannot start a
            // second SIP call for the same request.
            ProberManager.getInstance(context).setListener(null);
        }
    };
}
