package ie.nordavex.extremepush;

import android.content.Context;

import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.HitStrategy;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * The SDK's entry point: the app starts it once, and it passes credentials and deeplinks back to
 * the app.
 */
public class PushConnector {

    private static final String TAG = "PushConnector";

    /** The application context, kept for SDK parts that have no context of their own. */
    public static WeakReference<Context> appContextHolder;

    /** The started connector; null until start. */
    public static PushConnector mPushConnector;

    /** What the app hands to the start to hear credentials and deeplinks; may be null. */
    public interface Listener {
        void credentialUpdated(String name, String value);

        void handleDeeplink(String url);
    }

    private final Listener listener;

    private PushConnector(Listener listener) {
        this.listener = listener;
    }

    /**
     * The app's one call: stores the app key and server URL, starts the connection manager (which
     * registers the device) and, when geo is enabled, location monitoring.
     */
    public static PushConnector start(Context context, String appKey, String serverUrl, Listener listener) {
        // The application context, so that no activity is held by the static fields.
        Context appContext = context.getApplicationContext();
        // get() returns null once the context is collected; handleDeeplink passes that value on as
        // it is.
        appContextHolder = new WeakReference<>(appContext);
        // Set before init below, so mPushConnector is already non-null if init reaches it.
        mPushConnector = new PushConnector(listener);

        // Both values are stored before init, which receives neither of them directly.
        SharedPrefUtils.setAppKey(appKey, appContext);
        SharedPrefUtils.setServerUrl(serverUrl, appContext);

        // Tags and impressions each get BATCH or IMMEDIATE from their own batching preference.
        ConnectionManager.getInstance().init(appContext,
                strategyType(SharedPrefUtils.getTagsBatching(appContext)),
                strategyType(SharedPrefUtils.getImpressionsBatching(appContext)),
                null,
                SharedPrefUtils.getTagStoreLimit(appContext),
                SharedPrefUtils.getImpressionStoreLimit(appContext));

        // Location monitoring starts only when geo is enabled in the stored preferences.
        if (SharedPrefUtils.getGeoEnabled(appContext)) {
            LocationsCheckGeofence.getInstance().start(appContext);
            CoarseLocationProvider.getInstance().requestCoarseLocation(appContext,
                    SharedPrefUtils.getLocationCheckTimeout(appContext),
                    SharedPrefUtils.getLocationDistance(appContext),
                    SharedPrefUtils.getLocationUpdateTimeout(appContext));
        }
        return mPushConnector;
    }

    /** Tells the app's listener that a credential ("deviceToken", "XPushDeviceID") has a new value. */
    public void credentialUpdated(String name, String value) {
        sendLogTextMessage(TAG, "Credential updated: " + name);
        // start accepts a null listener, and then credentials are only logged.
        if (listener != null) {
            listener.credentialUpdated(name, value);
        }
    }

    /** Hands a deeplink to the app's listener; without one it is opened as a browser link. */
    public void handleDeeplink(String url) {
        if (listener != null) {
            listener.handleDeeplink(url);
        } else {
            // With no listener, the link opens from the application context held by start.
            UrlUtils.openUrlInBrowser(appContextHolder.get(), url);
        }
    }

    /**
     * true gives BATCH, false gives IMMEDIATE.
     */
    private static HitStrategy.Type strategyType(boolean batching) {
        return batching ? HitStrategy.Type.BATCH : HitStrategy.Type.IMMEDIATE;
    }
}
