/*
 * A Runnable that sends one signed report with the account id, an ec value, device model,
 * manufacturer and serial. The response is ignored and any exception is only logged, so a failed
 * report is never retried here.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.os.Build;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.NetUtils;

final class TaskReportEc implements Runnable {

	private Context context;

	private int ecValue;

	private String accountId;

	/**
	 * The account id is captured at construction, so a later account change does not alter a
	 * report already queued.
	 */
	TaskReportEc(Context context, int ecDelay) {
		this.context = context;
		this.ecValue = ecDelay;
		this.accountId = FYClient.instance().getAccountId();
	}

	@Override
	public final void run() {
		try {
			RequestParams requestParams = new RequestParams(ConfigUtils.getEcLogUrl(context));
			requestParams.setHost(ConfigUtils.getServerHost(context));
			requestParams.putParam("fyAccountId", accountId);
			requestParams.putParam("ecValue", ecValue);
			requestParams.putParam("clientModel", Build.MODEL);
			requestParams.putParam("manu", Build.MANUFACTURER);
			requestParams.putParam("sn", NetUtils.getSerial());
			FyLog.logDebug();
			// The returned response is discarded; success and failure are treated the same.
			ApiRequest.sendSigned(context, requestParams);
			FyLog.logDebug();
		} catch (Exception e) {
			// ignore it
			FyLog.logError("ec", "TaskReportEc error", e);
		}
	}
}
