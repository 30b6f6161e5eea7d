/*
 * Error value that connect and conference listeners receive: a code, a sub-code and a message.
 * When no message is given, the text that ErrorMessages holds for the code is used.
 */
package com.beltanex.sdk;

import android.text.TextUtils;

public class FYError {
    public int code;
    public int subCode;
    public String msg;

    public FYError(int code, int subCode) {
        this(code, subCode, null);
    }

    public FYError(int code, int subCode, String msg) {
        this.code = code;
        this.subCode = subCode;
        setMsg(msg);
    }

    private void setMsg(String msg) {
        // An empty string counts as absent, just as null does.
        if (TextUtils.isEmpty(msg)) {
            this.msg = ErrorMessages.messages.get(code);
        } else {
            this.msg = msg;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("code:" + code);
        sb.append(" subCode:" + subCode);
        sb.append(" msg:" + msg);
        return sb.toString();
    }
}
