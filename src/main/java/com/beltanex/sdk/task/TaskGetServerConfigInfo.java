/*
 * Fetches the server configuration and stores it through ConfigUtils.saveConfig. When ConfigUtils
 * reports the configuration as cached, it succeeds without any request. Before a fresh fetch it
 * clears all IP/ISP cache entries, so per-SSID values from a previous configuration are not
 * reused. Status, result and exception failures call fail with type 300000 and detail codes 30010
 * to 30014, and each failure path returns before succeed.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.os.Build;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.IpIspCache;
import com.beltanex.sdk.vo.CommonResult;
import com.beltanex.sdk.vo.ServerConfig;

import java.io.IOException;

import org.json.JSONException;

/**
 * ### 获取服务器配置信息
 */
final class TaskGetServerConfigInfo extends BaseTask {

	/**
	 * 构造函数
	 */
	TaskGetServerConfigInfo(Context context, TaskListener listener) {
		super(61, context, listener);
	}

	@Override
	public final void execute() {
		try {
			// 1.缓存未过期, 则不需要请求服务器
			if(!ConfigUtils.isConfigCached(context)) {
				// This branch runs on a cache miss; only here are the IP/ISP cache cleared and the
				// network used.
				FyLog.logDebug();
				
				// 2.重置IPISP缓存
				IpIspCache.clearAll(context);
				
				// 3.封装请求参数
				RequestParams requestParams = new RequestParams("https://sdk.voicecloud.example/info!getServerConfigInfoV2.action");
				requestParams.setHost(ConfigUtils.getServerHost(context));
				// The app id and account id are read from the FYClient singleton at run time, not
				// at construction.
				requestParams.putParam("appId", FYClient.instance().getAppId());
				requestParams.putParam("fyAccountId", FYClient.instance().getAccountId());
				requestParams.putParam("clientModel", Build.MODEL);
				requestParams.putParam("from", "android");
				requestParams.putParam("ver", FYClient.getVersion());
				
				// 4.请求服务器
				HttpResponse httpResponse = ApiRequest.send(requestParams);
				FyLog.logDebug();
				
				// 5.请求失败
				if (httpResponse.getResponseCode() != 200) {
					final int httpCode = httpResponse.getResponseCode();
					FyLog.logError("GetServerConfigInfo",
							"HttpCode != 200, httpCode:" + httpCode);
					reportError(30011);
					return;
				}
				
				// 6.解析返回结果
				final CommonResult commonResult = httpResponse.parseResult();
				// A null or unsuccessful result fails with 30012 before anything is parsed or
				// saved.
				if (commonResult == null || !commonResult.isSuccess()) {
					FyLog.logError("GetServerConfigInfo",
							"CommonVOFailed:" + httpResponse);
					reportError(30012);
					return;
				}
				
				// 7.解析自定义JSONData
				final ServerConfig serverConfig = ServerConfig.parse(commonResult.getData());
				
				// 8.保存配置信息
				ConfigUtils.saveConfig(context, serverConfig);
			} else {
				FyLog.logDebug();
			}
			
			// Reached both on a cache hit and after a successful save; the early returns above
			// keep the failure paths from calling succeed too.
			succeed();
		} catch (IOException e) {
			FyLog.logError("GetServerConfigInfo", "IOException", e);
			// IOException maps to 30013, JSONException to 30014, and any other exception to 30010.
			reportError(30013);
		} catch (JSONException e) {
			FyLog.logError("GetServerConfigInfo", "JSONException", e);
			reportError(30014);
		} catch (Exception e) {
			FyLog.logError("GetServerConfigInfo", "Exception", e);
			reportError(30010);
		}
	}

	/**
	 * 设置失败
	 * @param detailFyErrorCode
	 */
	private void reportError(int detailFyErrorCode) {
		fail(new FYError(300000, detailFyErrorCode));
	}
}
