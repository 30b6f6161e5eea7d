// Stand-in for the native SIP/media engine's API: a SIP body of type/subtype, held as bytes.
package com.beltanex.core;

import java.nio.charset.Charset;

public class FYSipContentImpl implements FYSipContent {
    private final byte[] data;
    private final String encoding;

    public FYSipContentImpl(String type, String subtype, byte[] data, String encoding) {
        this.data = data;
        this.encoding = encoding;
    }

    @Override
    public String getDataAsString() {
        return data == null ? null : new String(data, Charset.forName(encoding));
    }
}
