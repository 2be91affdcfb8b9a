/*
 * Wraps the platform's default X.509 trust manager, built once in the constructor. Client checks
 * and accepted issuers go straight to it, as do server chains that are null or longer or shorter
 * than one certificate.
 */
package com.daldevan.deskcontroller;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts, and the desktop program's self-signed certificate too: a chain
 * of one certificate that is within its validity period.
 */
public class EasyX509TrustManager implements X509TrustManager
{
    private final X509TrustManager standard;

    public EasyX509TrustManager()
        throws NoSuchAlgorithmException, KeyStoreException
    {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory load the platform's default trust anchors. The cast
        // throws ClassCastException if the first manager returned is not an X509TrustManager.
        factory.init((KeyStore)null);
        standard = (X509TrustManager)factory.getTrustManagers()[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        standard.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (chain != null && chain.length == 1) {
            // Throws CertificateExpiredException or CertificateNotYetValidException outside the
            // certificate's dates. On this path nothing else about the certificate is checked.
            chain[0].checkValidity();
        } else {
            standard.checkServerTrusted(chain, authType);
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return standard.getAcceptedIssuers();
    }
}
