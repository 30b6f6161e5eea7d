package com.beltanex.sdk.vo;

/**
 * The common reply of the API: resultCode, resultMsg and the result's JSON text.
 */
public final class CommonResult {
    private final int code;
    private final String message;
    private final String data;

    public CommonResult(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * resultCode 0 means success.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
