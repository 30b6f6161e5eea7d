/*
 * Requests a callback call to a callee with one signed HTTP request and reports the result through
 * BaseTask's succeed() and fail(). execute() fills RequestParams from configuration and
 * constructor values and sends them. On HTTP 200 with a successful CommonResult it stores the
 * returned fyCallId before succeed(), so the listener reads it through getFyCallId(). Server-side
 * failures pass the server's code and message into FYError, while HTTP errors and exceptions use
 * fixed type and code pairs.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.vo.CommonResult;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallCallbackTask extends BaseTask {

    private String calleeNumber;
    private String extraData;
    private boolean isRecord;
    private String fyCallId;
    private int showNumberType;

    CallCallbackTask(Context context, TaskListener listener, String calleeNumber, int showNumberType, boolean isRecord, String extraData) {
        super(65, context, listener);
        this.calleeNumber = calleeNumber;
        this.showNumberType = showNumberType;
        this.extraData = extraData;
        this.isRecord = isRecord;
    }

    @Override
    public final void execute() {
        long start = System.currentTimeMillis();
        FyLog.logInfo("Task", "TaskCallCallback start.");
        try {
            String url = ConfigUtils.getAuthCbUrl(context);
            RequestParams params = new RequestParams(url);
            params.setTimeout(ConfigUtils.getDefaultHttpTimeoutMs(context));
            String host = ConfigUtils.getServerHost(context);
            params.setHost(host);
            params.putParam("callee", calleeNumber);
            params.putParam("showNumberType", showNumberType);
            // A null extraData leaves the appExtraData parameter out of the request.
            if (extraData != null) {
                params.putParam("appExtraData", extraData);
            }
            // The record flag is sent as an integer, 1 or 0.
            if (isRecord)
                params.putParam("ifRecord", 1);
            else
                params.putParam("ifRecord", 0);

            // Blocks this pool thread for the request; an IOException from it lands in the first
            // catch below.
            HttpResponse response = ApiRequest.sendSigned(context, params);
            FyLog.logDebug();
            JSONObject jsonObject;
            if (response.getResponseCode() == 200) {
                CommonResult commonResultVO = response.parseResult();
                if (commonResultVO.isSuccess()) {
                    jsonObject = new JSONObject(commonResultVO.getData());
                    // optString yields an empty string when the key is absent, and no emptiness
                    // check follows, so succeed() can run with an empty fyCallId.
                    this.fyCallId = jsonObject.optString("fyCallId");
                    succeed();
                } else {
                    FyLog.logError("TaskCallCallback", "CommonResult失败:" + response);
                    failWithCode(commonResultVO.getCode(), 0, commonResultVO.getMessage());
                }
            } else {
                int code = response.getResponseCode();
                FyLog.logError("TaskCallCallback", "http_response HttpCode != 200, HttpCode" + code);
                // The HTTP status is only logged; 404 and 500 both produce this same FYError.
                failWithCode(302000, 30122, null);
            }
        } catch (IOException ioException) {
            FyLog.logError("TaskCallCallback", "http_IOException", ioException);
            failWithCode(302001, 30121, null);
        } catch (JSONException jsonException) {
            FyLog.logError("TaskCallCallback", "http_JSONException", jsonException);
            failWithCode(302000, 30123, null);
        } catch (Exception e) {
            FyLog.logError("TaskCallCallback", "Exception", e);
            failWithCode(302101, 30120, null);
        } finally {
            long duration = System.currentTimeMillis() - start;
            FyLog.logInfo("Task", "TaskCallCallback finish, duration:" + duration);
        }
    }

    /**
     * Null until a successful response has been parsed.
     */
    public String getFyCallId() {
        return this.fyCallId;
    }

    private void failWithCode(int errorType, int errorCode, String errorInfo) {
        FYError error = new FYError(errorType, errorCode, errorInfo);
        fail(error);
    }

}
