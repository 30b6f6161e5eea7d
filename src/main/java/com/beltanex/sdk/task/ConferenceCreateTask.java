/*
 * Creates a conference for an account through one signed HTTP request and reports through
 * BaseTask. On HTTP 200 with a successful result, execute() reads fyCallId, phoneNumber and
 * conferenceId with getString, then rejects each empty value with its own error code before
 * calling succeed(). The listener reads the three values through the getters. Server-side failures
 * pass the server's code and message, while locally detected failures share one error type and
 * differ only in the error code.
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

public final class ConferenceCreateTask extends BaseTask {

    private String fyAccountId;
    private String fyCallId;
    private String phoneNumber;
    private String conferenceId;
    private boolean ifRecord;

    public ConferenceCreateTask(Context context, TaskListener listener, String fyAccountId) {
        super(69, context, listener);
        this.fyAccountId = fyAccountId;
    }

    @Override
    final void execute() {
        try {
            String url = ConfigUtils.getConferenceCreateUrl(context);
            RequestParams paramsVO = new RequestParams(url);
            paramsVO.setTimeout(ConfigUtils.getDefaultHttpTimeoutMs(context));
            String host = ConfigUtils.getServerHost(context);
            paramsVO.setHost(host);
            paramsVO.putParam("fyAccountId", fyAccountId);
            if (ifRecord)
                paramsVO.putParam("ifRecord", 1);
            else
                paramsVO.putParam("ifRecord", 0);

            HttpResponse response = ApiRequest.sendSigned(context, paramsVO);
            FyLog.logDebug();
            if (response.getResponseCode() == 200) {
                CommonResult commonResultVO = response.parseResult();
                if (commonResultVO.isSuccess()) {
                    // A data string that is not a JSON object throws JSONException, caught below
                    // with its own code.
                    final JSONObject jsonObject = new JSONObject(commonResultVO.getData());
                    // getString throws when a key is absent, so a missing field takes the
                    // JSONException path, while a present but empty one reaches the checks below;
                    // e.g. {"fyCallId":""} with the other two set fails with 30304.
                    fyCallId = jsonObject.getString("fyCallId");
                    phoneNumber = jsonObject.getString("phoneNumber");
                    conferenceId = jsonObject.getString("conferenceId");
                    // Checked in field order, so the first empty value decides the code: with
                    // phoneNumber and conferenceId both empty the error is 30305.
                    if (TextUtils.isEmpty(fyCallId)) {
                        FyLog.logError("TaskConferenceCreate", "fyCallId empty");

                        failWithCode(304000, 30304, null);
                        return;
                    }
                    if (TextUtils.isEmpty(phoneNumber)) {
                        FyLog.logError("TaskConferenceCreate", "phoneNumber empty");
                        failWithCode(304000, 30305, null);
                        return;
                    }
                    if (TextUtils.isEmpty(conferenceId)) {
                        FyLog.logError("TaskConferenceCreate", "conferenceId empty");
                        failWithCode(304000, 30306, null);
                        return;
                    }

                    succeed();
                } else {
                    FyLog.logError("TaskConferenceCreate", "CommonResult Failed:" + response);
                    // The server's code becomes the error type, with error code 0 and the server's
                    // message as info.
                    failWithCode(commonResultVO.getCode(), 0, commonResultVO.getMessage());
                }
            } else {
                int code = response.getResponseCode();
                FyLog.logError("TaskConferenceCreate", "http_response HttpCode != 200, HttpCode:" + code);

                failWithCode(304000, 30302, null);
            }
        } catch (IOException ioException) {
            FyLog.logError("TaskConferenceCreate", "http_IOException", ioException);
            failWithCode(304000, 30301, null);
        } catch (JSONException jsonException) {
            FyLog.logError("TaskConferenceCreate", "http_JSONException", jsonException);
            failWithCode(304000, 30303, null);
        } catch (Exception e) {
            FyLog.logError("TaskConferenceCreate", "Exception", e);
            failWithCode(304000, 30300, null);
        }
    }

    /**
     * Fields are assigned before the checks, so after a failed check the getters can return values
     * from the rejected response; before any response they are null.
     */
    public String getFyCallId() {
        return this.fyCallId;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getConferenceId() {
        return this.conferenceId;
    }

    private void failWithCode(int errorType, int errorCode, String errorInfo) {
        FYError error = new FYError(errorType, errorCode, errorInfo);
        fail(error);
    }
}
