package ie.nordavex.extremepush.google;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Holds the SDK's one GoogleApiClient for the location services. Location requests made while
 * the client is not connected are dropped by their callers, so they are made again here once it
 * connects.
 */
public class GoogleConnectionManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleConnectionManager";

    private static GoogleConnectionManager mInstance;

    private final Context mContext;
    private final GoogleApiClient mGoogleApi;

    private GoogleConnectionManager(Context context) {
        // The application context, because the client is held statically beyond any activity.
        mContext = context.getApplicationContext();
        mGoogleApi = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Builds the client for the application of the given context; it is not connected yet.
     */
    public static void create(Context context) {
        // Every call builds a new client and replaces the one held before.
        mInstance = new GoogleConnectionManager(context);
    }

    public static boolean isCreated() {
        return mInstance != null;
    }

    /**
     * The instance made by create, or null before it.
     */
    public static GoogleConnectionManager getInstance() {
        // Callers that may run before create check isCreated first, as
        // GeoLocationBroadcastReceiver does.
        return mInstance;
    }

    public GoogleApiClient getGoogleApi() {
        return mGoogleApi;
    }

    public void connect() {
        LogEventsUtils.sendLogTextMessage(TAG, "Connecting Google API");
        // Asynchronous: onConnected or onConnectionFailed follows later.
        mGoogleApi.connect();
    }

    public boolean isGoogleApiConnected() {
        return mGoogleApi.isConnected();
    }

    /**
     * Makes the coarse location requests and starts the location monitoring that were dropped
     * while the client was not connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LogEventsUtils.sendLogTextMessage(TAG, "Google API connected");
        // Uses the same stored timeouts and distance as PushConnector.start.
        CoarseLocationProvider.getInstance().requestCoarseLocation(mContext,
                SharedPrefUtils.getLocationCheckTimeout(mContext),
                SharedPrefUtils.getLocationDistance(mContext),
                SharedPrefUtils.getLocationUpdateTimeout(mContext));
        LocationsCheckGeofence.getInstance().beginLocationMonitoring();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogEventsUtils.sendLogTextMessage(TAG, "Google API connection suspended: " + cause + ", reconnecting");
        // Every suspension leads straight to another connect, and onConnected repeats the requests
        // once it succeeds.
        mGoogleApi.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // There is no reconnect here, so the dropped requests wait until connect is called again.
        LogEventsUtils.sendLogErrorMessage(TAG, "Google API connection failed: " + result);
    }
}
