/*
 * parse uses optString and optLong, so a missing key becomes an empty string or 0 rather than an
 * error. Only text that is not a JSON object throws JSONException. The fields are set only in
 * parse and exposed through getters, so an instance does not change afterwards.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connect info of an account: its SIP server and account, and its TCP account
 * (connectOption is the id, connectSetting the encrypted password).
 */
public final class ConnectInfo {
    private String phoneIpAndPort;
    private String phoneAccountId;
    private String phoneAccountPwd;
    private String ispId;
    private long onlineTime;
    private long ti;
    private String serverFlag;
    private String connectOption;
    private String connectSetting;

    /**
     * For example, {"ti":5} gives ti 5, onlineTime 0 and empty strings for every text field.
     */
    public static ConnectInfo parse(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        ConnectInfo info = new ConnectInfo();
        info.phoneIpAndPort = json.optString("phoneIpAndPort");
        info.phoneAccountId = json.optString("phoneAccountId");
        info.phoneAccountPwd = json.optString("phoneAccountPwd");
        info.ispId = json.optString("ispId");
        // optLong also accepts a numeric string, so "120" reads as 120; a value it cannot convert
        // reads as 0.
        info.onlineTime = json.optLong("onlineTime");
        info.ti = json.optLong("ti");
        info.serverFlag = json.optString("serverFlag");
        info.connectOption = json.optString("connectOption");
        info.connectSetting = json.optString("connectSetting");
        return info;
    }

    public String getPhoneIpAndPort() {
        return phoneIpAndPort;
    }

    public String getPhoneAccountId() {
        return phoneAccountId;
    }

    public String getPhoneAccountPwd() {
        return phoneAccountPwd;
    }

    public String getIspId() {
        return ispId;
    }

    public long getOnlineTime() {
        return onlineTime;
    }

    public long getTi() {
        return ti;
    }

    public String getServerFlag() {
        return serverFlag;
    }

    public String getConnectOption() {
        return connectOption;
    }

    public String getConnectSetting() {
        return connectSetting;
    }
}
