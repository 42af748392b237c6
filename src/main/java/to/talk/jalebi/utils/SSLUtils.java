/*
 * Builds a TLS SSLContext whose trust decisions come only from a BKS trust store bundled as a raw
 * app resource. No key managers are given, so no client certificate is offered. The passphrase
 * that opens the store is set here. Any exception while loading the store or building the context
 * is logged, and null is returned.
 */
package to.talk.jalebi.utils;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import to.talk.R;

public class SSLUtils {
    
    private static final String LOGTAG = "TalkTo_SSLUtils";
    
    public static SSLContext loadCertAndInitialiseSSLContext(Context context){
        // This passphrase must match the one the bundled store was created with, or loading it
        // fails.
        final String keyStorePassPhrase = "KEYSTORE_PASSPHRASE";
        char[] passPhrase = keyStorePassPhrase.toCharArray();
        SSLContext sslContext = null;
        try {
            TrustManagerFactory tmf = initialiseTrustStoreWithCertificate(context, passPhrase);
            sslContext = createSSLContextUsingTrustStore(tmf);
        } catch (Exception e) {
            Utils.logE(LOGTAG, "Error loading certificate: " + e.getMessage());
        }
        return sslContext;
    }
    
    private static TrustManagerFactory initialiseTrustStoreWithCertificate(Context context, char[] passPhrase)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // BKS is the Bouncy Castle keystore format, which Android can read.
        KeyStore ksTrust = KeyStore.getInstance("BKS");
        ksTrust.load(context.getResources().openRawResource(R.raw.trustedstore), passPhrase);
        
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory
                .getDefaultAlgorithm());
        // The factory is built from this store alone, so the system's default certificate
        // authorities are not consulted.
        tmf.init(ksTrust);
        
        return tmf;
    }
    
    private static SSLContext createSSLContextUsingTrustStore(TrustManagerFactory tmf)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null key-manager array means that no client credentials are presented.
        sslContext.init(null, tmf.getTrustManagers(),
                new SecureRandom());
        
        return sslContext;
    }
}
