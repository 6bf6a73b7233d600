/*
 * Checks certificate pinning on the SDK's HTTP client against a local HTTPS server, once with an
 * RSA key over TLS 1.2 and once with an EC key over TLS 1.3. Each round makes a self-signed key,
 * serves it and makes the JVM trust it. It then sends statistics first with a non-matching pin and
 * then with the server's own key pinned, recording the status each request got.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinningTest extends SdkTestSupport {

    @Test
    public void anHttpsServerTheDeviceTrustsIsReachedOnlyWithItsKeyPinned() throws Exception {
        startRegistered();
        reachedOnlyWithItsKeyPinned("RSA", "TLSv1.2");
        reachedOnlyWithItsKeyPinned("EC", "TLSv1.3");
    }

    private void reachedOnlyWithItsKeyPinned(String keyAlg, String protocol) throws Exception {
        File file = new File(app.getFilesDir(), keyAlg + ".p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", keyAlg,
                "-alias", "server", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-keystore", file.getPath(), "-storepass", "secret").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(file), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source pick the defaults; the server needs only
        // its own key.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, which is read back below for the server URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[]{protocol});
            }
        });
        https.createContext("/", exchange -> {
            // Every path answers 200 with no body (length -1), so any request that gets through is
            // recorded as 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        // the platform trusts the server's certificate, so only the pinned keys can refuse it
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            List<Integer> answers = new CopyOnWriteArrayList<>();
            AsyncHttpResponseHandler handler = statusRecorder(answers);
            SharedPrefUtils.setPublicKeys(Collections.singleton("30820122300D"), app);
            SharedPrefUtils.setServerUrl("https://127.0.0.1:" + https.getAddress().getPort() + "/", app);
            ConnectionManager.getInstance().sendStatistics(app, Collections.singletonMap(1L, "refused"), handler);
            await(() -> answers.size() == 1);
            // The pin is the hex of the DER-encoded public key. DER starts with a nonzero byte, so
            // BigInteger drops no leading zero, and the pin is upper-cased before it is stored.
            String key = new BigInteger(1, keys.getCertificate("server").getPublicKey().getEncoded()).toString(16);
            SharedPrefUtils.setPublicKeys(Collections.singleton(key.toUpperCase()), app);
            ConnectionManager.getInstance().sendStatistics(app, Collections.singletonMap(2L, "pinned"), handler);
            await(() -> answers.size() == 2);
            // no answer at all (0) while the key is not pinned
            assertEquals(keyAlg, "[0, 200]", answers.toString());
        } finally {
            // Stops the server and clears the trust properties even when an assertion fails, so
            // the next round and later tests start without them.
            https.stop(0);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
