// Stand-in for the cipher of the SDK's native library (stubs/native/fynative.c), in Java, for the
// API stand-in: the text's bytes XOR a fixed key, as uppercase hex.
package com.beltanex.stubs;

import java.nio.charset.StandardCharsets;

public final class Cipher {
    private static final byte[] KEY = "beltanex-fynative".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String plain) {
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02X", (bytes[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return hex.toString();
    }
}
