/*
 * Sends HTTP requests through HttpClient, either as given or after adding client identity fields
 * and a signature value, au.
 */
package com.beltanex.sdk.request;

import android.content.Context;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FYNativeHelper;
import com.beltanex.sdk.util.NetUtils;
import com.beltanex.sdk.util.PrefsStore;

import java.io.IOException;

/**
 * 发送API请求
 */
public final class ApiRequest {

    /**
     * 发送不签名的请求
     * @param params 多个参数封装在RequestParams内
     * @throws IOException
     */
    public static HttpResponse send(RequestParams params) throws IOException {
        HttpClient httpClient = new HttpClient();
        return httpClient.execute(params);
    }

    /**
     * 发送需要签名的请求
     * au 参数为加密了的值。
     * @param params 多个参数封装在RequestParams内
     * @throws Exception
     */
    public static HttpResponse sendSigned(Context context, RequestParams params) throws Exception {
        HttpClient httpClient = new HttpClient();
        // The request time ti is the device clock shifted by a stored gap; for example, now
        // 1000000 with a gap of 500 gives ti 1000500.
        long nativeNow = System.currentTimeMillis();
        long t = PrefsStore.getGapNumber(context);
        FYClient sdkClient = FYClient.instance();
        params.putParam("appName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        params.putParam("packName", context.getPackageName());
        params.putParam("fyAccountId", sdkClient.getAccountId());
        params.putParam("appId", sdkClient.getAppId());
        params.putParam("ti", String.valueOf(nativeNow + t));
        params.putParam("channelId", sdkClient.getChannelId());
        params.putParam("from", "android");
        params.putParam("ver", FYClient.getVersion());

        String splitString = "";
        StringBuilder sb = new StringBuilder();
        // Values are joined in key order, because RequestParams keeps them sorted, with no
        // separator and no keys; the account password and the app token follow. For example, a=1,
        // b=2 gives "12" plus password plus token. Only the first 16 characters of the MD5 string
        // go to the native encryption.
        for (String key:params.getParamKeys()){
            sb.append(splitString).append(params.getParam(key));
        }
        sb.append(sdkClient.getAccountPwd()).append(sdkClient.getAppToken());
        String digest = NetUtils.md5(sb.toString());
        //使用JNI来加密
        String au = FYNativeHelper.encryptAu(new String(digest.getBytes(), "UTF-8").substring(0, 16));
        // au and info are added after the digest, so they are not among the signed values.
        params.putParam("au", au);
        params.putParam("info", NetUtils.getDeviceInfo(context));
        return httpClient.execute(params);
    }
}
