/*
 * Collects what one HTTP request needs: URL, timeout, headers, string parameters and files. String
 * parameters and files sit in TreeMaps, so every view and every encoding lists them in ascending
 * key order, which ApiRequest relies on when building its signature. Headers keep insertion order
 * in a synchronized map that starts with a User-Agent carrying the SDK version.
 */
package com.beltanex.sdk.request;

import com.beltanex.sdk.FYClient;
import com.beltanex.sdk.FyLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * HTTP 请求时所需的参数，可以包含字符 key-value 参数和文件
 */
public final class RequestParams {
    private final String url;
    //动态改动超时
    private int timeoutMillis = 10000;
    /**
     * Sorted by key; putting an existing key replaces its value.
     */
    private TreeMap<String, String> params;
    private TreeMap<String, File> fileParams;
    private final Map<String, String> headers;

    /**
     * 新建一个RequestParams,http请求的地址会传入该url
     *
     * @param url url of http request
     */
    public RequestParams(String url) {
        this.url = url;
        params = new TreeMap<>();
        fileParams = new TreeMap<>();
        // Insertion order is kept, so User-Agent comes first and a Host set later follows it.
        headers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        String userAgent = "FySDK/android/" + FYClient.getVersion();
        headers.put("User-Agent", userAgent);
    }

    /**
     * 设置http 的请求头 Host字段
     */
    public void setHost(String host) {
        headers.put("Host", host);
    }

    /**
     * 获取所有请求头 headers
     *
     * @return headers
     */
    public Map<String, String> getHeaders() {
        // Returns the live map, so callers can add or change headers directly.
        return headers;
    }

    /**
     * 设置http请求超时时间(毫秒)
     *
     * @param timeoutMillis 超时时间 单位为毫秒
     */
    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public int getTimeout() {
        // Values under 1000 ms are raised to 1000 and stored; for example, setTimeout(300) makes
        // getTimeout return 1000. The default is 10000.
        if (timeoutMillis < 1000) {
            timeoutMillis = 1000;
        }
        return timeoutMillis;
    }

    /**
     * 以字符串键值对参数的形式添加请求参数
     *
     * @param key key of the param
     * @param value value of the param
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * 以 Int 键值对参数的形式添加请求参数
     */
    public void putParam(String key, int value) {
        params.put(key, Integer.toString(value));
    }

    /**
     * 添加需上传的文件参数
     *
     * @param key key of the file
     * @param file file param
     */
    public void putFile(String key, File file) {
        fileParams.put(key, file);
    }

    /**
     * 获得请求参数中的指定 key 的value
     *
     * @param key key
     * @return value
     */
    public String getParam(String key) {
        return params.get(key);
    }

    /**
     * 是否包含待上传的文件
     */
    public boolean hasFiles() {
        // True once any file has been added, regardless of the string parameters.
        return fileParams.size() > 0;
    }

    /**
     * 获取请求的url
     *
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns a view backed by the map in key order, so later puts show up in it.
     */
    public Set<Map.Entry<String, String>> getParamEntries() {
        return params.entrySet();
    }

    public Set<String> getParamKeys() {
        return params.keySet();
    }

    public Set<Map.Entry<String, File>> getFileEntries() {
        return fileParams.entrySet();
    }

    /**
     * Builds form-urlencoded text; for example, a=null and b="x y" give a=&b=x+y. Null values
     * become empty, and any encoding error yields an empty string.
     */
    public String toEncodedString() {
        try {
            boolean paramAdded = false;
            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (paramAdded) {
                    result.append("&");
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                String value = entry.getValue();
                if (null == value) {
                    value = "";
                }
                result.append(URLEncoder.encode(value, "UTF-8"));
                paramAdded = true;
            }
            return result.toString();
        } catch (Exception e) {
            FyLog.logException("Request toEncodedString error", e);
        }
        return "";
    }

    @Override
    public String toString() {
        // Debug form, written as key=value followed by a comma for each entry in key order; null
        // values appear as the text null.
        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue() + ",");
        }
        return builder.toString();
    }

}
