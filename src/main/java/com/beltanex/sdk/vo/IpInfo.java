package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller's address as the server sees it.
 */
public final class IpInfo {
    private String ip;

    public static IpInfo parse(String data) throws JSONException {
        IpInfo info = new IpInfo();
        info.ip = new JSONObject(data).optString("ip");
        return info;
    }

    public String getIp() {
        return ip;
    }
}
