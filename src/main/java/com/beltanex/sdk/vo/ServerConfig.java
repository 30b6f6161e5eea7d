/*
 * Holds the parsed JSON object and reads a key on each getter call, not at parse time. Text
 * settings go through text(), and numeric settings use optInt, so a missing or unconvertible
 * number reads as 0 and is not told apart from a real 0. Only malformed JSON fails, in parse.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server configuration; each getter reads the key of its own name. A missing text key reads
 * as null, so saveConfig leaves that setting at its default.
 */
public final class ServerConfig {
    /**
     * Kept as parsed; every getter reads from it directly.
     */
    private final JSONObject json;

    private ServerConfig(JSONObject json) {
        this.json = json;
    }

    public static ServerConfig parse(String data) throws JSONException {
        return new ServerConfig(new JSONObject(data));
    }

    private String text(String key) {
        // isNull is true both for a missing key and for an explicit JSON null. Otherwise optString
        // gives the text of any value, so true reads as "true" and 5 as "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getSdkUrl() {
        return text("sdkUrl");
    }

    public String getSdkHost() {
        return text("sdkHost");
    }

    /**
     * optInt converts a numeric string, so "30" gives 30, while a missing key gives 0.
     */
    public int getNetworkCallTimeoutSecond() {
        return json.optInt("networkCallTimeoutSecond");
    }

    public int getDefaultHttpTimeoutSecond() {
        return json.optInt("defaultHttpTimeoutSecond");
    }

    public int getTcpKeepaliveSecond() {
        return json.optInt("tcpKeepaliveSecond");
    }

    public int getTcpMsgExpireSecond() {
        return json.optInt("tcpMsgExpireSecond");
    }

    public int getSoundCardType() {
        return json.optInt("soundCardType");
    }

    public int getProberTimeoutSecond() {
        return json.optInt("proberTimeoutSecond");
    }

    public String getEnableSinglePort() {
        return text("enableSinglePort");
    }

    public int getDtmfType() {
        return json.optInt("dtmfType");
    }

    public String getTcpIp() {
        return text("tcpIp");
    }

    public int getTcpPort() {
        return json.optInt("tcpPort");
    }

    public String getTcpServiceName() {
        return text("tcpServiceName");
    }

    public int getPublishTimeout() {
        return json.optInt("publishTimeout");
    }

    public String getEnableDrPeng() {
        return text("enableDrPeng");
    }

    public String getDrPengIp() {
        return text("drPengIp");
    }

    public String getDrPengHost() {
        return text("drPengHost");
    }

    public int getDrPengTimeout() {
        return json.optInt("drPengTimeout");
    }

    /**
     * The codec lists are JSON array text.
     */
    public String getCodecGoodList() {
        // Returned as raw text; any parsing of the array is left to the caller, and a missing key
        // gives null.
        return text("codecGoodList");
    }

    public String getCodecBadList() {
        return text("codecBadList");
    }
}
