/*
 * Holds the status code and body of one HTTP response, decoding the body as UTF-8 and parsing it
 * into a CommonResult on demand.
 */
package com.beltanex.sdk.request;

import com.beltanex.sdk.FyLog;
import com.beltanex.sdk.vo.CommonResult;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用 {@link com.beltanex.sdk.request.HttpClient} 发送请求，返回的结果类，包含了 HTTP 应答的主要数据
 */
public final class HttpResponse {

    private int responseCode;
    private String responseBody;

    /**
     * 获得 HTTP 应答的结果的响应代码
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public void setResponseBody(byte[] data) {
        responseBody = decodeBody(data);
    }

    /**
     * 解析请求返回的结果，Result的所有参数都在result属性里
     * @throws JSONException
     */
    public CommonResult parseResult() throws JSONException {
        // resultCode is required: getInt throws JSONException when it is missing or not numeric.
        // resultMsg and result default to an empty string.
        JSONObject json = new JSONObject(responseBody);
        int resultCode = json.getInt("resultCode");
        String resultMsg = json.optString("resultMsg");
        String result = json.optString("result");
        return new CommonResult(resultCode, resultMsg, result);
    }

    private static String decodeBody(byte[] data) {
        String res;

        try {
            // A null body stays null. Otherwise a leading UTF-8 byte order mark is removed, so the
            // JSON text starts at its first real character.
            res = (data == null) ? null : new String(data, "UTF-8");
            if (res != null && res.startsWith("\ufeff")) {
                // Remove the UTF-8 BOM
                return res.substring(1);
            }
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the body becomes an empty string.
            FyLog.logWarn();
            res = "";
        }

        return res;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[responseCode:").append(responseCode);
        builder.append(", responseBody:").append(responseBody);

        builder.append("]");
        return builder.toString();
    }
}
