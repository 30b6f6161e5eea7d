/*
 * Places a network call request through one signed HTTP request, and for callType 0 keeps sending
 * keep-alive chat messages to the callee while that request is in flight. The constructor creates
 * a KeepAliveHandler only for callType 0. execute() schedules its first tick before blocking on
 * the request; each tick sends one message over FYTcpService.connection and reschedules itself,
 * and stopKeepAlive() ends the cycle from the finally block and from each failure. On HTTP 200
 * with a successful result the server's callee and fyCallId are stored and succeed() runs, but an
 * empty callee turns into a failure.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.tcp.FYTcpService;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.PrefsStore;
import com.beltanex.sdk.vo.CommonResult;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** 通话请求任务。callType 为 0 时，请求期间定时通过聊天通道向被叫发送保活消息。 */
public final class CallNetworkTask extends BaseTask {

    /**
     * Message what-value for a keep-alive tick; handleMessage ignores any other value.
     */
    private static final int KEEP_ALIVE = 1;

    private String number;
    private int callType;
    private String extraData;
    private boolean isRecord;
    private int showNumberType;
    private String fyCallId;

    /** 服务器返回的被叫号码。 */
    private String serverCallee;
    /**
     * Null unless callType is 0; every use checks for null first.
     */
    private final KeepAliveHandler keepAliveHandler;

    public CallNetworkTask(Context context, TaskListener listener, String number, int callType, int showNumberType, boolean isRecord, String extraData) {
        super(64, context, listener);
        this.context = context;
        this.number = number;
        this.callType = callType;
        this.showNumberType = showNumberType;
        this.extraData = extraData;
        this.isRecord = isRecord;
        // Reassigns the parameter, not the field: the lowercased number goes only to
        // KeepAliveHandler as the chat address, while the request sends the field unchanged, e.g.
        // "AbC" is chatted to as "abc" but sent as "AbC". A null number throws here.
        number = number.toLowerCase(Locale.getDefault());
        // Handler's no-argument constructor binds to the constructing thread's Looper, so a
        // callType 0 task must be created on a thread that has one, and its ticks run there rather
        // than on the pool thread.
        if (callType == 0)
            keepAliveHandler = new KeepAliveHandler(this.context, number);
        else
            keepAliveHandler = null;
    }

    /**
     * Static nested class, so it holds only the context and callee, not the task; the keep-alive
     * interval is read once at construction.
     */
    static final class KeepAliveHandler extends Handler {

        private final String callee;
        private final long interval;
        private Context context;

        public KeepAliveHandler(Context context, String callee) {
            this.context = context;
            this.callee = callee;
            this.interval = ConfigUtils.getTcpKeepaliveMs(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == KEEP_ALIVE) {
                try {
                    FyLog.logDebug();
                    // With no connected connection the tick sends nothing but still reschedules
                    // below.
                    if (FYTcpService.connection != null && FYTcpService.connection.isConnected()) {
                        // 发消息
                        ChatManager chatManager = ChatManager.getInstanceFor(FYTcpService.connection);
                        final Chat chat = chatManager.createChat(callee);
                        final org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
                        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("mid", 5);
                        // ti is the current time plus the value returned by
                        // PrefsStore.getGapNumber.
                        jsonObject.put("ti", System.currentTimeMillis() + PrefsStore.getGapNumber(context));
                        JSONObject dataJsonObject = new JSONObject("{\"descri\":\"\",\"sn\":\"\"}");
                        jsonObject.put("data", dataJsonObject);
                        message.setBody(jsonObject.toString());
                        // Sending moves to the pool so the handler's thread does not wait on
                        // network I/O; send errors are only logged.
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    chat.sendMessage(message);
                                } catch (Exception e) {
                                    FyLog.logError("TaskCallNetwork", "Chat sendMessage error", e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    FyLog.logError("TaskCallNetwork", "sendKeepAliveMessage error", e);
                }
                // Outside the try, so a failing tick still schedules the next one.
                sendEmptyMessageDelayed(KEEP_ALIVE, interval);
            }
        }
    }

    @Override
    public final void execute() {
        long start = System.currentTimeMillis();
        FyLog.logInfo("Task", "TaskCallNetwork start.");
        try {
            String url = ConfigUtils.getNetworkCallUrl(context);
            RequestParams params = new RequestParams(url);
            params.setTimeout(ConfigUtils.getNetworkCallTimeoutMs(context));
            String host = ConfigUtils.getServerHost(context);
            params.setHost(host);
            params.putParam("callee", number);
            params.putParam("callType", callType);
            params.putParam("showNumberType", showNumberType);
            if (extraData != null)
                params.putParam("appExtraData", extraData);
            if (isRecord) {
                params.putParam("ifRecord", 1);
            } else {
                params.putParam("ifRecord", 0);
            }
            // The first tick comes 1000 ms after this point; if the request ends sooner, the
            // removal posted by stopKeepAlive is queued ahead of it and no message is sent.
            if (keepAliveHandler != null)
                keepAliveHandler.sendEmptyMessageDelayed(KEEP_ALIVE, 1000);
            HttpResponse response = ApiRequest.sendSigned(context, params);
            FyLog.logDebug();
            JSONObject jsonObject;
            if (response.getResponseCode() == 200) {
                CommonResult commonResultVO = response.parseResult();
                if (commonResultVO.isSuccess()) {
                    jsonObject = new JSONObject(commonResultVO.getData());
                    this.serverCallee = jsonObject.optString("callee");
                    this.fyCallId = jsonObject.optString("fyCallId");
                    // Success needs a non-empty callee from the server, and fyCallId is not
                    // checked; a missing callee key also fails here because optString returns an
                    // empty string.
                    if (TextUtils.isEmpty(serverCallee)) {
                        FyLog.logError("TaskCallNetwork", "callee empty");
                        failWithCode(300000, 30114, null);
                        // The finally block still runs after this return.
                        return;
                    }
                    succeed();
                } else {
                    FyLog.logError("TaskCallNetwork", "CommonResult Failed:" + response);
                    failWithCode(commonResultVO.getCode(), 0, commonResultVO.getMessage());
                }
            } else {
                int code = response.getResponseCode();
                FyLog.logError("TaskCallNetwork", "http_response HttpCode != 200, HttpCode:" + code);
                // Any non-200 status gives the same fixed error; the status is only logged.
                failWithCode(302000, 30112, null);
            }
        } catch (IOException ioException) {
            FyLog.logError("TaskCallNetwork", "http_IOException", ioException);
            failWithCode(302001, 30111, null);
        } catch (JSONException jsonException) {
            FyLog.logError("TaskCallNetwork", "http_JSONException", jsonException);
            failWithCode(302000, 30113, null);
        } catch (Exception e) {
            FyLog.logError("TaskCallNetwork", "Exception", e);
            failWithCode(302101, 30110, null);
        } finally {
            // Runs on every path, including success; on failure paths failWithCode has already
            // posted one stop, and repeating it does no harm.
            stopKeepAlive();
            long duration = System.currentTimeMillis() - start;
            FyLog.logInfo("Task", "TaskCallNetwork finish, duration:" + duration);
        }
    }

    /**
     * Queues the keep-alive stop before the listener is notified.
     */
    private void failWithCode(int errorType, int errorCode, String errorInfo) {
        stopKeepAlive();
        FYError error = new FYError(errorType, errorCode, errorInfo);
        fail(error);
    }

    /**
     * Assigned before the emptiness check, so after the empty-callee failure it holds an empty
     * string; null before any response.
     */
    public String getServerCallee() {
        return serverCallee;
    }

    public String getFyCallId() {
        return this.fyCallId;
    }

    /**
     * Removes only queued KEEP_ALIVE messages, on the handler's own thread, so a tick running there
     * has scheduled its next one before the removal. Does nothing when there is no handler.
     */
    private void stopKeepAlive() {
        if (keepAliveHandler != null) {
            keepAliveHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean hasMessages = keepAliveHandler.hasMessages(KEEP_ALIVE);
                    if (hasMessages)
                        keepAliveHandler.removeMessages(KEEP_ALIVE);
                }
            });
        }
    }

}
