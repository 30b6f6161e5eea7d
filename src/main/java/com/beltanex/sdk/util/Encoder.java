package com.beltanex.sdk.util;

import android.util.Base64;

/**
 * Encodes one log line for the log file.
 */
public final class Encoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
