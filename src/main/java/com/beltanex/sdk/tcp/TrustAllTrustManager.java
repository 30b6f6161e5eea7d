/*
 * X509 trust manager whose server check defers to the platform's default trust manager, created
 * from the default algorithm and the system key store. A failure to create that manager surfaces
 * as a CertificateException.
 */
package com.beltanex.sdk.tcp;

import com.beltanex.sdk.FyLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllTrustManager implements X509TrustManager {
    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        FyLog.logDebug();
        // the server's chain must pass the platform's own trust check
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store.
            factory.init((KeyStore) null);
            ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Setup errors are wrapped into the checked exception this method declares, which the
            // TLS layer treats as a rejected chain.
            throw new CertificateException(e);
        }
    }
}
