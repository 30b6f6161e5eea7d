/*
 * Runs SDK background tasks on one shared cached thread pool. Each submit method builds a task
 * from its arguments and hands it to the pool, so tasks run concurrently and their listeners or
 * callbacks may fire in any order. Results come back only through those listeners and callbacks,
 * since these methods return nothing. submitUploadLog alone checks before queuing: it drops the
 * request when no network is active or an upload is already running.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltanex.sdk.FYUploadLogListener;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.FyOnlineStateCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    /**
     * Created once per process and shared by all submit methods; a cached pool starts a new thread
     * whenever no idle one exists, so there is no cap on concurrent tasks.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    
    /**
     * Runs any Runnable on the shared pool; CallNetworkTask's keep-alive sends go through here.
     */
    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void submitSdkRegister(Context context, TaskListener listener) {
        executor.execute(new TaskGetServerConfigInfo(context, listener));
    }

    public static void submitGetServerConnectInfo(Context context, TaskListener listener) {
        executor.execute(new TaskGetServerConnectInfo(context, listener));
    }

    public static void submitIpIspQuery(Context context, TaskListener listener) {
        executor.execute(new IpIspTask(context, listener));
    }

    public static void submitGetNetworkType(Context context, TaskListener listener) {
        executor.execute(new TaskGetNetworkType(context, listener));
    }

    public static void submitGetTi(Context context, TaskListener listener) {
        executor.execute(new TaskGetTi(context, listener));
    }

    public static void submitUploadLog(Context context, boolean debugMode, FYUploadLogListener listener) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        if (info != null && info.isAvailable()) {
            isAvailable = true;
        }
        if (!isAvailable) {
            FyLog.logDebug();
            return;
        }
        // When TaskUploadLog.running is set the request is dropped with only a debug log, and the
        // listener is not called.
        if (!TaskUploadLog.running) {
            executor.execute(new TaskUploadLog(context, debugMode, listener));
        } else {
            FyLog.logDebug();
        }
    }

    /** 查询对方在飞语的在线状态 */
    public static void submitOnlineStateQuery(Context context, String accountId, FyOnlineStateCallback callback) {
        executor.execute(new FyAccountOnlineStateTask(context, accountId, callback));
    }

    public static void submitVoiceMessage(Context context, TaskListener listener, String accountId, String appExtraData) {
        executor.execute(new TaskVoiceMessage(context, listener, accountId, appExtraData));
    }

    public static void submitConferenceCreate(Context context, TaskListener listener, String accountId) {
        executor.execute(new ConferenceCreateTask(context, listener, accountId));
    }

    public static void submitConferenceJoin(Context context, TaskListener listener, String conferenceId, boolean ifRecord) {
        executor.execute(new ConferenceJoinTask(context, listener, conferenceId, ifRecord));
    }

    public static void submitReportEc(Context context, int ec) {
        executor.execute(new TaskReportEc(context, ec));
    }

    public static void submitDirectCall(Context context, TaskListener listener,  String calleeNumber, int showNumberType, boolean isRecord, String extraData) {
        // callType 0 enables keep-alive, and the task is built on the calling thread, so this must
        // be called from a thread with a Looper.
        executor.execute(new CallNetworkTask(context, listener,  calleeNumber, 0, showNumberType, isRecord, extraData));
    }

    public static void submitCallNetwork(Context context, TaskListener listener, String calleeNumber, int showNumberType,  boolean isRecord, String extraData) {
        // callType 1, so no keep-alive handler is created.
        executor.execute(new CallNetworkTask(context, listener,  calleeNumber, 1, showNumberType, isRecord, extraData));
    }

    public static void submitCallback(Context context, TaskListener listener,  String calleeNumber,  int showNumberType, boolean isRecord, String extraData) {
        executor.execute(new CallCallbackTask(context, listener, calleeNumber, showNumberType, isRecord, extraData));
    }

}
