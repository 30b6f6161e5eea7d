/*
 * Base for one-shot SIP PUBLISH requests. publish moves the work to the main thread, registers
 * this object as a publish-state listener, sends the request and arms a main-looper timeout.
 * Whichever comes first, a final state (Ok or Error) or the timeout, ends the publish: the
 * listener is removed, the timer is cancelled and the handler is dropped. Subclasses receive every
 * state through onPublishState and the timeout through onTimeout; setTimeout must be called before
 * publish for a custom delay to apply.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beltanex.base.MainThread;
import com.beltanex.base.PublishStateListener;
import com.beltanex.base.SdkCore;
import com.beltanex.core.FYSipAddress;
import com.beltanex.core.FYSipContent;
import com.beltanex.core.FYSipContentImpl;
import com.beltanex.core.FYSipEvent;
import com.beltanex.core.PublishState;
import com.beltanex.core.SipFactory;
import com.beltanex.sdk.util.NetUtils;

/**
 * 简单的发布事件，发布成功或失败或超时，即结束。
 */
abstract class Publisher implements PublishStateListener {

    Context context;
    /**
     * Set to null by destroy; after that no timeout can be armed or cancelled.
     */
    private Handler handler;
    //设置默认超时
    private long timeoutMillis = 999L;
    private final int MSG_TIMEOUT = 101;

    Publisher(Context context) {
        this.context = context;
        // The handler is bound to the main looper, so onTimeout and the destroy that follows it
        // run on the main thread.
        handler = new Handler(this.context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TIMEOUT) {
                    FyLog.logEnd();
                    onTimeout();
                    destroy();
                }
            }
        };
    }

    final void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Final states end the publish before the subclass hears of them. Intermediate states are
     * passed on without touching the timer or the listener registration.
     */
    @Override
    public final void publishStateChanged(PublishState state, String msg) {
        FyLog.logFlush();
        if (state == PublishState.Error || state == PublishState.Ok) {
            cancelTimeout();
            destroy();
            FyLog.logDebug();
        }
        onPublishState(state, msg);
    }

    abstract void onPublishState(PublishState state, String msg);

    abstract void onTimeout();

    /**
     * Runs doPublish directly when already on the main thread and otherwise posts it there, so the
     * publish and its timeout handler run on the same thread.
     */
    final void publish(final String domain, final String phoneId, final String event, final String data) {
        if (NetUtils.isMainThread()) {
            doPublish(domain, phoneId, event, data);
        } else {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    doPublish(domain, phoneId, event, data);
                }
            });
        }
    }

    private void doPublish(String domain, String phoneId, String event, String data) {
        try {
            SdkCore.getCoreListener().addPublishListener(Publisher.this);
            // The target is built from the caller's own identity; for example, phone id P and
            // domain D give sip:P@D.
            String uri = "sip:" + phoneId + "@" + domain;
            FYSipAddress fySipAddress = SipFactory.instance().createAddress(uri);
            FyLog.logDebug();
            // A CRLF is appended to non-null data. Null data is sent as a content object whose
            // bytes are null.
            if (data != null) {
                data += "\r\n";
            }
            byte[] content = null;
            if (data != null) {
                content = data.getBytes();
            }

            FyLog.logInfo("Publisher", "Publish,  data string:" + data);
            FYSipContent fySipContent = new FYSipContentImpl("text", "plain", content, "UTF-8");
            FYSipEvent fySipEvent = SdkCore.getCore().publish(fySipAddress, event, 0, fySipContent);
            new StringBuilder("FYSipEvent:").append(fySipEvent).append(", ").append(fySipEvent.getEventName())
                    .toString();
            FyLog.logDebug();
            FyLog.logDebug();
            // The timer is armed once publish returns, or after an exception above, so the publish
            // always ends: with a final state or with the timeout.
            setTimeout();

        } catch (Exception e) {
            FyLog.logException("pusblish error", e);
            setTimeout();
        }
    }

    private void setTimeout() {
        if (handler != null) {

            // Any pending timeout is removed first, so repeated arming leaves a single queued
            // timeout message.
            cancelTimeout();
            // Delays under 100 ms are raised to 100 ms; for example, setTimeout(50) arms the timer
            // for 100 ms, while the default of 999 ms is kept as is.
            if (timeoutMillis < 100) {
                FyLog.logEnd();
                timeoutMillis = 100;
            }
            handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeoutMillis);
        }
    }

    private void cancelTimeout() {
        if (handler != null && handler.hasMessages(MSG_TIMEOUT)) {
            handler.removeMessages(MSG_TIMEOUT);
        }
    }

    /**
     * Called on both the final-state path and the timeout path; an error while unregistering is
     * logged and swallowed.
     */
    private void destroy() {
        try {
            SdkCore.getCoreListener().removePublishListener(this);
            cancelTimeout();
            handler = null;
        } catch (Exception e) {
            FyLog.logError("Publisher destory error:" + e.getMessage());
        }
    }
}
