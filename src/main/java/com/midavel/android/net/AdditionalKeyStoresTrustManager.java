/*
 * The constructor fills a list of X509 trust managers through a TrustManagerFactory: the null key
 * store gives the system's, and each non-empty extra store adds its own. Both check methods try
 * the list in order; the first manager that accepts the chain ends the check, and otherwise the
 * last rejection is rethrown. getAcceptedIssuers concatenates every manager's issuers. The list is
 * changed only while the constructor runs.
 */
package com.midavel.android.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain that the system trusts or that any of the given key stores trusts. The system
 * trust manager is asked first, then each key store's in the given order. Key stores are read
 * when this is built; rebuild it after adding certificates.
 */
public class AdditionalKeyStoresTrustManager implements X509TrustManager {
    private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

    public AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores) {
        addTrustManagers(null);
        // The constructor fails unless the platform yields an X509 manager for its default store,
        // so the list always starts with at least one system manager.
        if (trustManagers.isEmpty())
            throw new IllegalStateException("no system X509TrustManager");

        // Null entries are skipped. A store whose size cannot be read, such as one never loaded,
        // throws KeyStoreException; it is printed and skipped.
        for (KeyStore keyStore : additionalKeyStores) {
            try {
                // An empty store trusts nothing; some providers refuse to build a manager for it.
                if (keyStore != null && keyStore.size() > 0)
                    addTrustManagers(keyStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException lastException = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastException = e;
            }
        }
        throw lastException != null ? lastException : new CertificateException("no trust manager");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // If the system rejects the chain and the first extra store accepts it, the method
        // returns. If every manager rejects it, the exception from the last store tried is thrown.
        CertificateException lastException = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                lastException = e;
            }
        }
        throw lastException != null ? lastException : new CertificateException("no trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager trustManager : trustManagers) {
            // Duplicates are kept, so an issuer both the system and a store trust is listed twice.
            for (X509Certificate issuer : trustManager.getAcceptedIssuers())
                issuers.add(issuer);
        }
        return issuers.toArray(new X509Certificate[issuers.size()]);
    }

    /**
     * @param keyStore null for the system's trusted certificates
     */
    private void addTrustManagers(KeyStore keyStore) {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null store makes the factory use the platform's default trusted certificates. If
            // init fails with KeyStoreException, it is printed and the store adds nothing.
            factory.init(keyStore);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                // Managers of other kinds from the factory are ignored.
                if (trustManager instanceof X509TrustManager)
                    trustManagers.add((X509TrustManager) trustManager);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }
}
