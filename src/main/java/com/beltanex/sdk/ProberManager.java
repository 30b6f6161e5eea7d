/*
 * Runs one server probe as a chain of asynchronous steps, guarded by SdkFlags.probing so that a
 * second start is ignored while one is running. start submits the IP/ISP query task. Completion of
 * task 62 submits the network-type task, and task 66 stores the user IP and starts the media
 * filter publish. The filter's IP list goes to MediaServerProber, and its best IP is published
 * through MediaSetPublisher. Task failures, filter errors and media-set errors all end in finish,
 * which clears the probing flag and passes a code to the listener.
 */
package com.beltanex.sdk;

import android.content.Context;

import com.beltanex.base.SdkCore;
import com.beltanex.sdk.MediaFilterPublisher.MediaFilterListener;
import com.beltanex.sdk.MediaServerProber.ProberCallback;
import com.beltanex.sdk.MediaSetPublisher.MediaSetListener;
import com.beltanex.sdk.task.BaseTask;
import com.beltanex.sdk.task.TaskExecutor;
import com.beltanex.sdk.task.TaskGetNetworkType;
import com.beltanex.sdk.task.TaskListener;

/**
 * 服务探测管理器
 */
final class ProberManager implements TaskListener {

    /**
     * Single shared instance; the context passed on the first getInstance call is kept for all
     * later calls.
     */
    private static ProberManager instance;

    private Context context;
    private ErrorListener listener;

    private String domain;
    private String phoneId;

    private ProberManager(Context context) {
        this.context = context;
    }

    static ProberManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProberManager(context);
        }
        return instance;
    }

    /**
     * Returns the singleton so it can be chained after getInstance; the listener receives every
     * code that finish reports, including 0.
     */
    ProberManager setListener(ErrorListener listener) {
        FyLog.logDebug();
        this.listener = listener;
        return instance;
    }

    void start() {
        if (SdkFlags.probing) {
            FyLog.logDebug();
            return;
        }

        FyLog.logDebug();
        SdkCore.getCoreListener().onProbeStart();
        SdkFlags.probing = true;

        // Domain and phone id are captured once here and reused later in the chain by both the
        // filter publish and the media-set publish.
        domain = FYClient.instance().fyDomain;
        phoneId = FYClient.instance().phoneId;
        TaskExecutor.submitIpIspQuery(context, this);
    }

    private ProberCallback mediaProberCallback = new ProberCallback() {
        @Override
        public void onBestIp(String result) {
            FyLog.logFlush();
            new MediaSetPublisher(context, mediaSetCallback).publishMediaSet(domain, phoneId, result);
        }
    };

    private MediaSetListener mediaSetCallback = new MediaSetListener() {
        @Override
        public void onError(int errorCode) {
            FyLog.logFlush();
            // The media-set step always reports 0 to the listener, whatever error code it
            // received.
            finish(0);
        }
    };

    private MediaFilterListener mediaFilterCallback = new MediaFilterListener() {
        @Override
        public void onIpListReceived(String[] ipList) {
            FyLog.logFlush();
            new MediaServerProber(context, mediaProberCallback).startProbing(ipList);
        }

        @Override
        public void onError(int errorCode) {
            FyLog.logEnd();
            finish(errorCode);
        }
    };

    @Override
    public void onTaskCompleted(int taskId, BaseTask task) {
        // The first task's completion only leads on to the network-type task; the IP used for
        // filtering comes from that second task.
        if (taskId == 62) {
            TaskExecutor.submitGetNetworkType(context, this);
        } else if (taskId == 66) {
            TaskGetNetworkType t = (TaskGetNetworkType) task;
            FYClient.instance().userIp = t.getIp();

            FyLog.logDebug();
            String userIp = FYClient.instance().userIp;
            new MediaFilterPublisher(context, mediaFilterCallback).startFilter(domain, phoneId, userIp);
        } else {
            FyLog.logEnd();
        }
    }

    @Override
    public void onTaskFailed(int taskId, FYError error) {
        finish(error.subCode);
    }

    /**
     * Ends a probe run. When a receive-call was prepared, registration is re-enabled and refreshed
     * before the flags are cleared; both flags are reset whether or not it was set.
     */
    private void finish(int errorCode) {
        if (SdkFlags.receiveCallPrepared) {
            //需要设置注册并刷新注册
            FYClient.instance().setRegisterEnabled(true);
            SdkCore.getCore().refreshRegisters();
        }
        SdkFlags.receiveCallPrepared = false;
        SdkFlags.probing = false;
        if (listener != null) {
            listener.onError(errorCode);
        }
    }
}
