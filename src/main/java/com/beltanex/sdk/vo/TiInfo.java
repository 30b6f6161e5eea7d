/*
 * Reads ti with getLong, so, unlike the other value objects, a missing or non-numeric ti throws
 * JSONException.
 */
package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's clock, in milliseconds.
 */
public final class TiInfo {
    private long ti;

    public static TiInfo parse(String data) throws JSONException {
        TiInfo info = new TiInfo();
        info.ti = new JSONObject(data).getLong("ti");
        return info;
    }

    public long getTi() {
        return ti;
    }
}
