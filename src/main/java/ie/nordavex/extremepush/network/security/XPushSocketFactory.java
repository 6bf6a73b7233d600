/*
 * Builds TLS sockets whose server check is done by one custom trust manager that first runs the
 * platform's default chain validation and then pins the leaf certificate's public key against a
 * caller-supplied set. The constructor creates that trust manager and installs it as the only
 * trust manager of a private SSLContext. Both createSocket overrides draw their sockets from that
 * context, so the pin check applies to every handshake they start. Passing a null key set keeps
 * the chain validation but skips pinning and logs an error instead.
 */
package ie.nordavex.extremepush.network.security;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class XPushSocketFactory extends SSLSocketFactory {

    /**
     * Created with each instance. Because getInstance can throw NoSuchAlgorithmException in a
     * field initializer, the constructor has to declare it. The context cannot be used until init
     * runs at the end of the constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * publicKeys is a raw Set that should hold uppercase hex strings of DER-encoded public keys,
     * matched with contains; null turns pinning off. keyStore only goes to the parent class, while
     * the sockets returned by the overrides below come from sslContext.
     */
    public XPushSocketFactory(KeyStore keyStore, final Set publicKeys) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);

        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {


            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                }
                if (!(chain.length > 0)) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                }
                // A null auth type is rejected before any chain check runs. Any other one (TLS 1.3
                // gives "GENERIC", an ECDSA suite "ECDHE_ECDSA") is checked with the chain below.
                if (null == authType) {
                    throw new CertificateException("checkServerTrusted: AuthType is null");
                }

                // Perform customary SSL/TLS checks

                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                    // A null KeyStore makes the factory load the platform's default trusted CA
                    // store.
                    tmf.init((KeyStore) null);

                    // Every trust manager from the factory must accept the chain, because the
                    // first rejection throws. Any exception here, including a failed cast to
                    // X509TrustManager, is rewrapped as CertificateException below.
                    for (TrustManager trustManager : tmf.getTrustManagers())
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                            // On Android N and later the check goes through
                            // X509TrustManagerExtensions with an empty host argument; earlier
                            // releases call the manager's two-argument check.
                            new X509TrustManagerExtensions((X509TrustManager) trustManager).checkServerTrusted(chain, authType, "");
                        }
                        else
                            ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);// Check server trusted against store
                } catch (Exception e) {
                    throw new CertificateException(e);
                }

                // Hack ahead: BigInteger and toString(). We know a DER encoded Public Key begins
                // with 0×30 (ASN.1 SEQUENCE and CONSTRUCTED), so there is no leading 0×00 to drop.
                PublicKey pubkey = chain[0].getPublicKey();
                // Turns the key bytes into unsigned lowercase hex. Example: bytes 30 0A give the
                // number 12298, printed as "300a"; the lookup below upper-cases it to "300A", so
                // entries in the set must be uppercase.
                String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);
                if (publicKeys!=null) {
                    // This runs only after chain validation has passed, so a pinned key never
                    // stands in for the CA check. Only chain[0] is compared, not the
                    // intermediates.
                    if (!publicKeys.contains(encoded.toUpperCase())) {
                        throw new CertificateException("checkServerTrusted: Expected public key: "
                                + publicKeys + ", got public key:" + encoded);
                    }
                }
                else {
                    LogEventsUtils.sendLogErrorMessage("XPushSocketFactory", "Public key set as null, so public key checking is disabled!");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        // tm is the only trust manager; the null key managers and the null random source are left
        // to the provider defaults.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket in TLS from sslContext, so its handshake goes through
        // tm.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; tm still applies once it connects
        // and handshakes.
        return sslContext.getSocketFactory().createSocket();
    }
}
