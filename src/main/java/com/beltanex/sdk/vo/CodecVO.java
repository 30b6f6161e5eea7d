package com.beltanex.sdk.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a codec list: its mime type and clock rate.
 */
public final class CodecVO {
    public String mime;
    public int rate;

    public static CodecVO fromJson(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        CodecVO codec = new CodecVO();
        codec.mime = json.optString("mime");
        codec.rate = json.optInt("rate");
        return codec;
    }
}
