/*
 * Requests call connection details with a signed request and writes several of them to PrefsStore
 * and SdkFlags. After success it exposes the first server address, account id and password through
 * getters. If the server's online time differs from a stored non-zero value, it clears the cached
 * config and submits an SDK register task with the same listener in place of finishing itself. The
 * getter fields are set only when checkGetConnectInfo finds every required value non-empty.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.SdkFlags;
import com.beltanex.sdk.request.ApiRequest;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.PrefsStore;
import com.beltanex.sdk.vo.CommonResult;
import com.beltanex.sdk.vo.ConnectInfo;

import java.io.IOException;

import org.json.JSONException;

/**
 * ### 获取连接信息
 */
public final class TaskGetServerConnectInfo extends BaseTask {

	/**
	 * Holds only the first entry of a comma-separated address list.
	 */
	private String phoneIpAndPort;
	private String phoneAccountId;
	private String phoneAccountPwd;
	private String ispId;

	/**
	 * 创建连接信息请求
	 * @param context
	 * @param listener 监听回调
	 */
	public TaskGetServerConnectInfo(Context context, TaskListener listener) {
		super(63, context, listener);
	}

	/**
	 * 执行逻辑
	 */
	@Override
	public final void execute() {
		try {
			// 1.获取参数
			RequestParams requestParams = new RequestParams(ConfigUtils.getServerConnectInfoUrl(context));
			requestParams.setHost(ConfigUtils.getServerHost(context));
			
			// 2.请求服务器
			HttpResponse httpResponse = ApiRequest.sendSigned(context, requestParams);
			FyLog.logDebug();
		
			// 3.检测返回码
			if (httpResponse.getResponseCode() == 200) {
				
				// 4.解析请求结果
				CommonResult commonResult = httpResponse.parseResult();

				// 5.请求失败的处理
				if (commonResult == null || !commonResult.isSuccess()) {
					FyLog.logError("GetConnectInfo", "CommonVOFailed:"
							+ httpResponse);
					reportError(30022);
					return;
				}

				// 6.解析数据信息
				ConnectInfo connectInfo = ConnectInfo.parse(commonResult.getData());

				// 上线时间变化时清除之前的缓存信息
				long oldTime = PrefsStore.getForceCacheExpireTime(context);
				long newTime = connectInfo.getOnlineTime();
				// Example: stored 0, new 9: the time is saved and processing continues. Stored 5,
				// new 9: the time is saved, the config cache is cleared and register is
				// resubmitted.
				if (oldTime != newTime) {
					PrefsStore.setForceCacheExpireTime(context, newTime);
					if (oldTime > 0) {
						FyLog.logDebug();
						FyLog.logDebug();

						// 清空appCache数据
						ConfigUtils.clearConfigCached(context);

						// 重新请求sdk注册信息
						TaskExecutor.submitSdkRegister(context, listener);
						// This task calls neither succeed nor fail on this path; the listener
						// hears from the resubmitted register task instead.
						return;
					}
				}

				// 保存配置信息
				SdkFlags.serverFlag = connectInfo.getServerFlag();
				// These are saved before the field check, so they are stored even when
				// checkGetConnectInfo then fails the task.
				PrefsStore.setGapNumber(context, connectInfo.getTi());
				PrefsStore.setTcpId(context, connectInfo.getConnectOption());
				PrefsStore.setTcpPwd(context, connectInfo.getConnectSetting());

				// 检测返回结果
				if (checkGetConnectInfo(connectInfo)) {

					// 给服务器IP地址声明相关的变量赋值
					// 防止返回ip地址是多个ip地址的情况, 如"203.0.113.12:22,203.0.113.17:43" 
					String strtmp = connectInfo.getPhoneIpAndPort();
					// Example: "a:1,b:2" becomes "a:1"; a value without a comma is kept whole.
					if (strtmp.contains(",")) {
						strtmp = strtmp.split(",")[0];
					}
					this.phoneIpAndPort = strtmp;
					this.phoneAccountId = connectInfo.getPhoneAccountId();
					this.phoneAccountPwd = connectInfo.getPhoneAccountPwd();
					this.ispId = connectInfo.getIspId();
					// succeed runs only after all four fields are assigned, so the getters are
					// filled when the listener is called.
					succeed();
				}
			} else {
				final int httpCode = httpResponse.getResponseCode();
				FyLog.logError("GetConnectInfo", "HttpCode != 200, httpCode:" + httpCode);
				// Status failures map to 30021; exceptions below map to 30023 (IO), 30024 (JSON)
				// or 30020 (other).
				reportError(30021);
			}
		} catch (IOException e) {
			FyLog.logError("GetConnectInfo", "IOException", e);
			reportError(30023);
		} catch (JSONException e) {
			FyLog.logError("GetConnectInfo", "JSONException", e);
			reportError(30024);
		} catch (Exception e) {
			FyLog.logError("GetConnectInfo", "Exception", e);
			reportError(30020);
		}
	}
	
	/**
	 * 检查连接信息, 遇到第一个为空的字段即上报错误
	 * 
	 * @param connectInfo
	 * @return 是否全部有效
	 */
	private boolean checkGetConnectInfo(ConnectInfo connectInfo) {
		// Checks in a fixed order: address, ISP id, account id, password. Only the first empty one
		// is reported, so a bad reply produces exactly one fail call.
		boolean bSuc = true;
		if (TextUtils.isEmpty(connectInfo.getPhoneIpAndPort())) {
			bSuc = false;
			
			FyLog.logError("GetConnectInfo", "phoneIpAndPort empty");
			reportError(30025);
		} else if (TextUtils.isEmpty(connectInfo.getIspId())) {
			bSuc = false;
			
			FyLog.logError("GetConnectInfo", "ispId empty");
			reportError(30026);
		} else if (TextUtils.isEmpty(connectInfo.getPhoneAccountId())) {
			bSuc = false;
			
			FyLog.logError("GetConnectInfo", "phoneAccountId empty");
			reportError(30027);
		} else if (TextUtils.isEmpty(connectInfo.getPhoneAccountPwd())) {
			bSuc = false;
			
			FyLog.logError("GetConnectInfo", "phoneAccountPwd empty");
			reportError(30028);
		}
		// On false, fail has already been called, so execute must not report again.
		return bSuc;
	}
	
	/**
	 * 上报错误信息
	 * @param detailFyErrorCode
	 */
	private void reportError(int detailFyErrorCode) {
		fail(new FYError(300000, detailFyErrorCode));
	}
	

	// 获取通话IPAndPort
	public final String getPhoneIpAndPort() {
		// Null until success; holds the trimmed first address, not the raw server value.
		return phoneIpAndPort;
	}

	// 获取通话账号
	public final String getPhoneAccountId() {
		return phoneAccountId;
	}

	// 获取通话密码
	public final String getPhoneAccountPwd() {
		return this.phoneAccountPwd;
	}
}
