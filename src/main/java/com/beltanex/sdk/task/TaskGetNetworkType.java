/*
 * Asks the server for the device's network information and keeps the parsed IpInfo so getIp can
 * read it after the task succeeds. On Wi-Fi it adds the IP and ISP cached for the SSID to the
 * request. If either cached value is missing, it resets that SSID's cache entry instead. A non-200
 * status, an unsuccessful result, an empty IP or any thrown exception ends in fail with error type
 * 300000 and a detail code that tells the failing step apart.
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
import com.beltanex.sdk.util.IpIspCache;
import com.beltanex.sdk.util.NetUtils;
import com.beltanex.sdk.vo.CommonResult;
import com.beltanex.sdk.vo.IpInfo;

import java.io.IOException;

import org.json.JSONException;

/**
 * ### 获取网络类型信息
 */
public final class TaskGetNetworkType extends BaseTask {

	/**
	 * Read once when the task is built, so the cache lookups in execute use the network seen at
	 * construction, not at run time.
	 */
	private final String ssid;
	private IpInfo networkInfo;
	
	/**
	 * 构造函数
	 */
	TaskGetNetworkType(Context context, TaskListener listener) {
		super(66, context, listener);
		this.ssid = NetUtils.getWifiSsid(this.context);
	}
	
	/**
	 * 获取IP地址
	 */
	public final String getIp() {
		// Call only after success: networkInfo stays null until execute parses a reply.
		return networkInfo.getIp();
	}

	@Override
	final void execute() {
		try {
			// 1.获取参数
			RequestParams requestParams = new RequestParams(ConfigUtils.getNetworkTypeUrl(context));
			requestParams.setHost(ConfigUtils.getServerHost(context));

			// wifi时增加ispId和ip地址信息, 如果ispId或ip为空则清除该SSID的缓存
			if (NetUtils.isWifiConnected(context)) {
				String networkIpAddress = IpIspCache.getIp(context, ssid);
				String ipIsp = IpIspCache.getIpIsp(context, ssid);
				// When either value is empty, the cache time is set to 0 and both entries for this
				// SSID are nulled. The request then goes out without ip and ipIsp.
				if (TextUtils.isEmpty(networkIpAddress)
						|| TextUtils.isEmpty(ipIsp)) {
					// A nested try keeps a failed cache reset to a log line, so the request is
					// still sent.
					try {
						FyLog.logDebug();
						IpIspCache.setCacheTime(context, 0L, ssid);
						IpIspCache.setIp(context, null, ssid);
						IpIspCache.setIpIsp(context, null, ssid);
					} catch (Exception e) {
						FyLog.logException("clearIpIsp error", e);
					}
				} else {
					requestParams.putParam("ip", networkIpAddress);
					requestParams.putParam("ipIsp", ipIsp);
					FyLog.logInfo("Get ip:" + networkIpAddress + ", isp:" + ipIsp);
				}
			}

			// 2.请求服务器
			HttpResponse httpResponse = ApiRequest.send(requestParams);
			FyLog.logDebug();
			if (httpResponse.getResponseCode() == 200) {
				// 3.解析请求结果
				CommonResult commonResult = httpResponse.parseResult();
				if (commonResult.isSuccess()) {
					// 4.远端返回的对象
					networkInfo = IpInfo.parse(commonResult.getData());
					// A parsed reply with an empty IP is a failure (30033), so after succeed getIp
					// returns a non-empty string.
					if (!TextUtils.isEmpty(networkInfo.getIp())) {
						succeed();
					} else {
						reportError(30033);
					}
				} else {
					FyLog.logError("GetNetworkType",
							"CommonResultVO失败:" + httpResponse);
					reportError(30032);
				}
			} else {
				final int httpCode = httpResponse.getResponseCode();
				FyLog.logError("GetNetworkType",
						"http_response HttpCode != 200, httpCode:" + httpCode);
				reportError(30031);
			}
		} catch (IOException e) {
			FyLog.logError("GetNetworkType", "IOException", e);
			reportError(30034);
		} catch (JSONException e) {
			FyLog.logError("GetNetworkType", "JSONException:", e);
			reportError(30035);
		} catch (Exception e) {
			FyLog.logError("GetNetworkType", "Exception:", e);
			reportError(30030);
		}
	}
	
	/**
	 * Every failure here shares type 300000; only the detail code identifies the step.
	 */
	private void reportError(int detailFyErrorCode) {
		fail(new FYError(300000, detailFyErrorCode));
	}
}
