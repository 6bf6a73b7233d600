package ie.nordavex.extremepush;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.network.BundleMemory;
import ie.nordavex.extremepush.network.ConnectionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import pushserver.PushServer;

/**
 * Shared set-up for the SDK's tests: a fresh stand-in push server on a loopback port, the SDK's
 * process-wide singletons cleared (Robolectric keeps static state between tests), and a way to
 * wait for the asynchronous requests while the paused main looper is run.
 */
public abstract class SdkTestSupport {

    protected Application app;
    protected PushServer server;
    /** What the app's listener heard: "name=value" credentials and "deeplink=url". */
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void setUpServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes device_id predictable in the registration fields.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Port 0 lets the system pick a free port; tests read it back through getBaseUrl.
        server = PushServer.start(0);
        setStatic(ConnectionManager.class, "mInstance", null);
        setStatic(GoogleConnectionManager.class, "mInstance", null);
        setStatic(LocationsCheckGeofence.class, "mList", null);
        // The retry count starts from zero again in each test.
        setStatic(CoarseLocationProvider.class, "retry", 0);
        PushConnector.mPushConnector = null;
        PushConnector.appContextHolder = null;
        // Both BundleMemory locks are set back to false, in case a previous test ended with one of
        // them set.
        BundleMemory.tLock = false;
        BundleMemory.iLock = false;
    }

    /** Late answers of this test then reach a stopped thread, not the next test's SDK. */
    @After
    public void stopServer() throws Exception {
        server.stop();
        // ConnectionManager's thread is reached by reflection and quit.
        Field thread = ConnectionManager.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        ((HandlerThread) thread.get(ConnectionManager.getInstance())).quit();
    }

    /** The app's one start call, with a listener that records what the app hears. */
    protected PushConnector start() {
        return PushConnector.start(app, "test-app-key", server.getBaseUrl(), new PushConnector.Listener() {
            public void credentialUpdated(String name, String value) {
                heard.add(name + "=" + value);
            }

            public void handleDeeplink(String url) {
                heard.add("deeplink=" + url);
            }
        });
    }

    /** Starts the SDK and waits until the server has issued the device its id. */
    protected PushServer.Device startRegistered() {
        start();
        // Both sides must agree: the server has issued exactly one id and the client counts itself
        // registered.
        await(() -> server.deviceIds().size() == 1 && ConnectionManager.getInstance().getRegistered());
        return server.device(server.deviceIds().get(0));
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected void await(Callable<Boolean> condition) {
        // Ten-second deadline, measured in wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Answers delivered to the main looper run only while it is idled; the sleep gives
                // the HTTP threads time to progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition or from sleep become assertion failures, so callers
            // need not declare them. The timeout's AssertionError is an Error and passes through
            // unwrapped.
            throw new AssertionError(e);
        }
        // A final idle runs whatever the last answer posted, before the test goes on to check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A handler that records the status of each answer. */
    protected static AsyncHttpResponseHandler statusRecorder(List<Integer> statuses) {
        // Both outcomes record only the status, in the order the answers arrive.
        return new AsyncHttpResponseHandler() {
            public void onSuccess(int status, Header[] headers, byte[] body) {
                statuses.add(status);
            }

            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                statuses.add(status);
            }
        };
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for static fields.
        field.set(null, value);
    }
}
