/*
 * Sends a signed voicemail request for a callee account, with optional app extra data. On success
 * it keeps fyCallId and phoneNumber from the reply's data JSON for the getters. A result the
 * server marks as failed passes the server's own code and message into FYError. Transport, parse
 * and other failures use fixed error types 302001, 302000 and 303001 with detail codes.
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

/**
 * ### 语音消息
 */
public final class TaskVoiceMessage extends BaseTask {
	private String callee; // 被叫账号ID
	private String appExtraData; // 应用自定义数据

	
	private String fyCallId;
	private String phoneNumber;
	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param listener
	 * @param fyAccountId 被叫账号ID
	 * @param appExtraData 应用自定义数据
	 */
	public TaskVoiceMessage(Context context, TaskListener listener, String fyAccountId,
			String appExtraData) {
		super(68, context, listener);
		this.callee = fyAccountId;
		this.appExtraData = appExtraData;
	}

	@Override
	final void execute() {
		try {
			// 1.封装请求数据
			RequestParams requestParams = new RequestParams(ConfigUtils.getVoicemailUrl(context));
			requestParams.setHost(ConfigUtils.getServerHost(context));

			requestParams.putParam("callee", callee);
			
			// A null value omits the parameter; an empty string is still sent.
			if (appExtraData != null) {
				requestParams.putParam("appExtraData", appExtraData);
			}
			// 2.请求服务器
			HttpResponse httpResponse = ApiRequest.sendSigned(context, requestParams);

			FyLog.logDebug();

			if (httpResponse.getResponseCode() == 200) {
				CommonResult commonResult = httpResponse.parseResult();
				if (commonResult.isSuccess()) {
					JSONObject json = new JSONObject(commonResult.getData());
					// getString throws JSONException when a key is absent, which maps to
					// 302000/30203. A present but empty value passes here and is caught by the
					// checks below.
					this.fyCallId = json.getString("fyCallId");
					this.phoneNumber = json.getString("phoneNumber");
					
					// Both fields are assigned before validation, so a getter can return a value
					// even when the task then fails.
					if(TextUtils.isEmpty(this.fyCallId)) {
						FyLog.logError("TaskVoiceMessage", "fyCallId empty");
						reportError(300000, 30204, null);
						return;
					}
					
					if(TextUtils.isEmpty(this.phoneNumber)) {
						FyLog.logError("TaskVoiceMessage", "phoneNumber empty");
						reportError(300000, 30205, null);
						return;
					}
					
					succeed();
				} else {
					FyLog.logError("TaskVoiceMessage", "CommonResult Failed:" + httpResponse);
					// The error type is the server's result code, the detail is 0, and the server
					// message becomes the error info.
					reportError(commonResult.getCode(), 0, commonResult.getMessage());
				}
			} else {
				final int httpCode = httpResponse.getResponseCode();
				FyLog.logError("TaskVoiceMessage", "http_response HttpCode != 200, HttpCode:" + httpCode);
				// A non-200 status maps to 302000/30202, which shares its type with JSON errors
				// but not its detail code.
				reportError(302000, 30202, null);
			}
		} catch (IOException e) {
			FyLog.logError("TaskVoiceMessage", "http_IOException", e);
			reportError(302001, 30201, null);
		} catch (JSONException e) {
			FyLog.logError("TaskVoiceMessage", "http_JSONException", e);
			reportError(302000, 30203, null);
		} catch (Exception e) {
			FyLog.logError("TaskVoiceMessage", "Exception", e);
			// Any other exception, including runtime ones such as a null result, maps to
			// 303001/30200.
			reportError(303001, 30200, null);
		}
	}
	
	/**
	 * 错误原因
	 * 
	 * @param errorType
	 * @param errorCode
	 * @param errorInfo
	 */
	private void reportError(int errorType, int errorCode, String errorInfo) {
		// Unlike the other tasks' helpers, this one takes the error type and an info text, so
		// server-supplied codes and messages can pass through.
		fail(new FYError(errorType, errorCode, errorInfo));
	}

	/**
	 * 通话ID
	 * @return fyCallId
	 */
	public final String getFyCallId() {
		// Null until success, or set from a reply that then failed validation.
		return fyCallId;
	}

	/**
	 * 电话号码
	 * @return phoneNumber
	 */
	public final String getPhoneNumber() {
		return phoneNumber;
	}
}
