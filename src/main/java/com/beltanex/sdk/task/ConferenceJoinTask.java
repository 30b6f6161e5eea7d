/*
 * Joins an existing conference by id through one signed HTTP request and reports through BaseTask.
 * execute() sends conferenceId and the record flag as 1 or 0. On HTTP 200 with a successful result
 * it reads fyCallId and phoneNumber with getString, fails on an empty value with a distinct code,
 * and otherwise calls succeed() so the listener can read both through the getters. Server-side
 * failures pass the server's code and message; locally detected ones share one error type and
 * differ in the error code.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.text.TextUtils;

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

public final class ConferenceJoinTask extends BaseTask {

    private String conferenceId;
    private String fyCallId;
    private String phoneNumber;
    private boolean ifRecord;

    public ConferenceJoinTask(Context context, TaskListener listener, String conferenceId, boolean ifRecord) {
        super(70, context, listener);
        this.conferenceId = conferenceId;
        this.ifRecord = ifRecord;
    }

    @Override
    final void execute() {
        try {
            String url = ConfigUtils.getConferenceJoinUrl(context);
            RequestParams paramsVO = new RequestParams(url);
            paramsVO.setTimeout(ConfigUtils.getDefaultHttpTimeoutMs(context));
            String host = ConfigUtils.getServerHost(context);
            paramsVO.setHost(host);
            // conferenceId is sent as given; no emptiness check happens before the request.
            paramsVO.putParam("conferenceId", conferenceId);
            if (ifRecord)
                paramsVO.putParam("ifRecord", 1);
            else
                paramsVO.putParam("ifRecord", 0);

            HttpResponse response = ApiRequest.sendSigned(context, paramsVO);
            FyLog.logDebug();
            if (response.getResponseCode() == 200) {
                CommonResult commonResultVO = response.parseResult();
                if (commonResultVO.isSuccess()) {
                    final JSONObject jsonObject = new JSONObject(commonResultVO.getData());
                    // A missing key throws JSONException and fails with 30403; an empty value
                    // reaches the checks below, which run in order, so an empty fyCallId is
                    // reported before an empty phoneNumber.
                    fyCallId = jsonObject.getString("fyCallId");
                    phoneNumber = jsonObject.getString("phoneNumber");
                    if (TextUtils.isEmpty(fyCallId)) {
                        FyLog.logError("TaskConferenceJoin", "fyCallId empty");

                        failWithCode(304002, 30404, null);
                        return;
                    }
                    if (TextUtils.isEmpty(phoneNumber)) {
                        FyLog.logError("TaskConferenceJoin", "phoneNumber empty");
                        failWithCode(304002, 30405, null);
                        return;
                    }

                    succeed();
                } else {
                    FyLog.logError("TaskConferenceJoin", "CommonResult Failed:" + response);
                    // Passes the server's code as the error type, with error code 0 and the
                    // server's message.
                    failWithCode(commonResultVO.getCode(), 0, commonResultVO.getMessage());
                }
            } else {
                int code = response.getResponseCode();
                FyLog.logError("TaskConferenceJoin", "http_response HttpCode != 200, HttpCode:" + code);

                // The HTTP status is only logged; every non-200 status yields this one error.
                failWithCode(304002, 30402, null);
            }
        } catch (IOException ioException) {
            FyLog.logError("TaskConferenceJoin", "http_IOException", ioException);
            failWithCode(304002, 30401, null);
        } catch (JSONException jsonException) {
            FyLog.logError("TaskConferenceJoin", "http_JSONException", jsonException);
            failWithCode(304002, 30403, null);
        } catch (Exception e) {
            FyLog.logError("TaskConferenceJoin", "Exception", e);
            failWithCode(304002, 30400, null);
        }
    }

    /**
     * Null until a response is parsed; like phoneNumber it is assigned before the checks, so it
     * may be set even when the task failed.
     */
    public String getFyCallId() {
        return this.fyCallId;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    private void failWithCode(int errorType, int errorCode, String errorInfo) {
        FYError error = new FYError(errorType, errorCode, errorInfo);
        fail(error);
    }
}
