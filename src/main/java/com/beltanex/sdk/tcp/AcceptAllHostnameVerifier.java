/*
 * Hostname verifier whose verify method returns true for any host name and session without looking
 * at either.
 */
package com.beltanex.sdk.tcp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(String s, SSLSession sslSession) {
        return true;
    }
}
