// Stand-in for the native SIP/media engine's API: parses SIP addresses.
package com.beltanex.core;

public class SipFactory {
    private static final SipFactory instance = new SipFactory();

    public static SipFactory instance() {
        return instance;
    }

    /**
     * Takes sip:user@domain; anything else is refused.
     */
    public FYSipAddress createAddress(String uri) throws FYSipCoreException {
        int at = uri == null ? -1 : uri.indexOf('@');
        if (at < 0 || !uri.startsWith("sip:") || at == 4 || at == uri.length() - 1) {
            throw new FYSipCoreException("Cannot parse address " + uri);
        }
        return new FYSipAddress(uri.substring(4, at), uri.substring(at + 1));
    }
}
