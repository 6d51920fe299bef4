/*
 * Hands certificate checks to the platform's default X509TrustManager, which TrustManagerFactory
 * builds from the system trust store when it is initialised with a null KeyStore. Each check looks
 * that manager up again and passes the chain and auth type straight through, so a rejected chain
 * surfaces as the platform's CertificateException. Failures of the lookup itself are also turned
 * into CertificateException, so callers see a single exception type.
 */
package com.evmevel.zenx.gateway.api.sdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SystemTrustManager implements X509TrustManager
{
    final Authentication authentication;

    SystemTrustManager(Authentication authentication)
    {
        this.authentication = authentication;
    }

    // Platform default trust manager backed by the system trust store
    private static X509TrustManager defaultTrustManager() throws CertificateException
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The first X509TrustManager in the factory's list is used; the others are ignored.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            // Wrapping keeps the interface's throws clause: NoSuchAlgorithmException or
            // KeyStoreException become CertificateException.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // A new factory is built on every call rather than kept in a field.
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }
}
