/*
 * Refreshes the cached IP address and ISP value for the current Wi-Fi network and then reports
 * completion. execute() returns early when a ConfigUtils feature check is off or Wi-Fi is not
 * connected, and requests new data only when IpIspCache says the entry for the current SSID is
 * past its cache time. A successful response is written back to IpIspCache keyed by SSID. The
 * finally block calls succeed() on every path, so the listener cannot tell a refresh from a skip
 * or an error.
 */
package com.beltanex.sdk.task;

import android.content.Context;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.request.HttpClient;
import com.beltanex.sdk.request.HttpResponse;
import com.beltanex.sdk.request.RequestParams;
import com.beltanex.sdk.util.ConfigUtils;
import com.beltanex.sdk.util.IpIspCache;
import com.beltanex.sdk.util.NetUtils;
import com.beltanex.sdk.vo.CommonResult;
import com.beltanex.sdk.vo.IpIspInfo;

import org.json.JSONObject;

final class IpIspTask extends BaseTask {
    public IpIspTask(Context context, TaskListener listener) {
        super(62, context, listener);
    }

    @Override
    public final void execute() {
        try {
            // Early returns still pass through finally, so the listener hears success for a
            // skipped refresh too.
            if (!ConfigUtils.isDrPengEnabled(context)) {
                FyLog.logDebug();
                return;
            }
            if (!NetUtils.isWifiConnected(context)) {
                FyLog.logDebug();
                return;
            }
            String ssid = NetUtils.getWifiSsid(context);
            FyLog.logDebug();
            // The SSID keys every cache read and write here, so each Wi-Fi network keeps its own
            // entry.
            if (IpIspCache.isOverCacheTime(context, ssid)) {
                FyLog.logDebug();
                String url = ConfigUtils.getDrPengUrl(context);
                FyLog.logDebug();
                RequestParams paramsVO = new RequestParams(url);
                paramsVO.setTimeout(ConfigUtils.getDrPengTimeout(context));
                String host = ConfigUtils.getDrPengHost(context);
                paramsVO.setHost(host);
                paramsVO.putParam("ssid", ssid);
                paramsVO.putParam("info", NetUtils.getDeviceInfo(context));
                String fyAccountId = FYClient.instance().getAccountId();
                paramsVO.putParam("fyAccountId", fyAccountId);

                // Sent through HttpClient directly, with its own URL, host and timeout settings,
                // rather than through ApiRequest.sendSigned.
                HttpResponse httpResponse = new HttpClient().execute(paramsVO);

                FyLog.logDebug();
                if (httpResponse.getResponseCode() == 200) {
                    CommonResult commonResultVO = httpResponse.parseResult();
                    if (commonResultVO.isSuccess()) {
                        String resultString = commonResultVO.getData();
                        JSONObject jsonObject = new JSONObject(resultString);
                        IpIspInfo vo = new IpIspInfo();
                        // A missing key throws, landing in the catch with the cache left
                        // unchanged.
                        vo.ip = jsonObject.getString("ip");
                        vo.ipIsp = jsonObject.getInt("ipIsp");
                        vo.cacheTime = jsonObject.getLong("cacheTime");

                        IpIspCache.setCacheTime(context, vo.cacheTime, ssid);
                        IpIspCache.setIp(context, vo.ip, ssid);
                        // ipIsp is stored as its decimal string, e.g. 3 becomes "3".
                        IpIspCache.setIpIsp(context, String.valueOf(vo.ipIsp), ssid);
                    } else {
                        FyLog.logError("TaskGetIpIsp", "CommonResultVO失败:" + httpResponse);
                    }
                } else {
                    int httpCode = httpResponse.getResponseCode();
                    FyLog.logError("TaskGetIpIsp", "http_response HttpCode != 200, httpCode:" + httpCode);
                }
            }
        } catch (Exception e) {
            FyLog.logError("TaskGetIpIsp", "Request Dr.Peng error:" + e.getMessage());
        } finally {
            succeed();
        }
    }
}
