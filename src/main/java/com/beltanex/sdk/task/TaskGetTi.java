/*
 * Fetches a ti value and saves it with PrefsStore.setGapNumber. The task ends in succeed in every
 * case: exceptions are only logged, and a non-200 status or an unsuccessful result is skipped
 * without saving.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.PrefsStore;
import com.beltanex.sdk.vo.CommonResult;
import com.beltanex.sdk.vo.TiInfo;

/**
 * ### 获取Ti信息
 */
final class TaskGetTi extends BaseTask {

	/**
	 * 构造函数
	 */
	public TaskGetTi(Context context, TaskListener listener) {
		super(67, context, listener);
	}

	@Override
	final void execute() {
		try {
			// 1.获取参数
			RequestParams requestParams = new RequestParams(ConfigUtils.getTiUrl(context));
			requestParams.setHost(ConfigUtils.getServerHost(context));
			// The clock starts before send, so the measured time covers the network round trip and
			// parsing.
			final long startTime = System.currentTimeMillis();
			// 2.请求服务器
			HttpResponse httpResponse = ApiRequest.send(requestParams);
			if (httpResponse.getResponseCode() == 200) {
				CommonResult commonResult = httpResponse.parseResult();
				if (commonResult != null && commonResult.isSuccess()) {
					TiInfo ti = TiInfo.parse(commonResult.getData());
					long now = System.currentTimeMillis();
					// A reply that took 60,000 ms or more is discarded. For example, a 75-second
					// round trip leaves the stored gap number unchanged.
					if(now - startTime < 1000 *60) {// 请求耗时不足60秒时才保存
						PrefsStore.setGapNumber(context, ti.getTi());
					}
				}
			}
		} catch (Exception e) {
			FyLog.logError("TaskGetTi error:" + e.getMessage());
		} finally {
			// finally makes succeed run even after a caught exception, so callers never see this
			// task fail.
			succeed();
		}
	}
}
