/*
 * Queries whether another account is online through one signed HTTP request and hands a boolean to
 * a callback on the main thread. Unlike the BaseTask subclasses it has no listener or task id:
 * run() sends each outcome through notifyState(), which posts the result through MainThread. Only
 * a successful response whose status is exactly "Y" yields true; HTTP errors, server failures,
 * other status values and exceptions all yield false, so the callback cannot tell offline from a
 * failed query.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.base.MainThread;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.FyOnlineStateCallback;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.vo.CommonResult;

import org.json.JSONObject;

/**
 * 查询飞语账号在线状态的后台任务，结果在主线程回调。
 */
final class FyAccountOnlineStateTask implements Runnable {

    private Context context;
    private FyOnlineStateCallback callback;
    private String accountId;
    private final String taskName = "TaskGetFyAccountOnlineState";

    FyAccountOnlineStateTask(Context context, String accountId, FyOnlineStateCallback callback) {
        this.context = context;
        this.accountId = accountId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            String url = ConfigUtils.getAccountOnlineStatusUrl(context);
            RequestParams paramsVO = new RequestParams(url);
            paramsVO.setTimeout(ConfigUtils.getDefaultHttpTimeoutMs(context));
            
            String host = ConfigUtils.getServerHost(context);
            paramsVO.setHost(host);
            paramsVO.putParam("calleeFyAccountId", accountId);

            HttpResponse response = ApiRequest.sendSigned(context, paramsVO);
            FyLog.logDebug();
            if (response.getResponseCode() == 200) {
                CommonResult commonResultVO = response.parseResult();
                if (commonResultVO.isSuccess()) {
                    final JSONObject jsonObject = new JSONObject(commonResultVO.getData());
                    String state = jsonObject.getString("status");
                    // Exact, case-sensitive match, so "y" or "N" gives false.
                    boolean onlineState = "Y".equals(state);
                    notifyState(onlineState);
                } else {
                    FyLog.logError(taskName, "CommonResultVO failed:" + response);
                    notifyState(false);
                }
            } else {
                FyLog.logError(taskName, "http code != 200, code:" + response.getResponseCode());
                notifyState(false);
            }
        } catch (Exception e) {
            FyLog.logError(taskName, "Exception", e);
            notifyState(false);
        }
    }

    /**
     * Always posts, even from the main thread, so the callback runs later rather than inside this
     * call; with a null callback the result is only logged.
     */
    private void notifyState(final boolean state) {
        if (callback != null) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFyAccountOnlineState(state);
                }
            });
        } else {
            FyLog.logInfo(taskName + ", callback is null.");
        }
    }
}
