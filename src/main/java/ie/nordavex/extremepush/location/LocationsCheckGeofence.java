/*
 * Keeps one exit geofence, under a fixed request ID, centred on the last known location with the
 * radius stored in SharedPrefUtils.getLocationDistance; leaving it sends a LOCATION_CHECK_ACTION
 * broadcast to GeoLocationBroadcastReceiver. start creates and connects the shared Google API
 * client, or places the fence straight away if the client is already connecting or connected.
 * beginLocationMonitoring replays stored locations through LocationsResponseHandler and, when no
 * fence is tracked, places one and asks ConnectionManager to check locations. The static mList
 * holds the fence currently placed; removeAndReplaceOldGeo swaps it and checkOnProcess restarts
 * monitoring based on processStopped. Most methods read their context from
 * PushConnector.appContextHolder, so it must be set first, and exceptions are caught and logged.
 */
package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.beacons.BeaconLocationReceiver;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class managing Geofences calls for location check request (location events) from XPush servers
 * and create or remove required geofence
 */

public class LocationsCheckGeofence {

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static LocationsCheckGeofence lcg;
    /**
     * A fixed ID means a new fence added under it replaces the one already registered instead of
     * adding another.
     */
    private static final String LOCATIONS_CHECK_GEOFENCE_REQUEST_ID = "XP_Location_GEO";

    /**
     * Null means no fence has been tracked yet, which getListSize handles specially.
     * createGeoFence replaces it with a one-element list, so it holds at most one fence.
     */
    private static ArrayList<Geofence> mList;

    public final static String TAG = "LocationsCheckGeofence";

    /**
     * Epoch milliseconds compared with System.currentTimeMillis in checkOnProcess; null counts as
     * never stopped.
     */
    public static Long processStopped;

    /**
     * Set to true by beginLocationMonitoring when location is disabled; this class never clears
     * it.
     */
    public static boolean locationsPermissionNotSetFlag;

    private LocationsCheckGeofence() {
    }

    public static LocationsCheckGeofence getInstance() {
        if (null == lcg) {
            lcg = new LocationsCheckGeofence();
        }
        return lcg;
    }

    /**
     * <p>
     * Start location update (geofences and/or beacons)
     * <p>
     *
     * @param appContext - context
     */
    public void start(Context appContext) {
        try {
            // With geo disabled the Google client is left alone, but the beacon step below still
            // runs.
            if (SharedPrefUtils.getGeoEnabled(appContext)) {
                if (!GoogleConnectionManager.isCreated()) {
                    GoogleConnectionManager.create(appContext);
                }
                // When the client is idle this only starts a connection and places no fence. While
                // it is still connecting, getLastKnownLocation returns null and createGeoFence
                // does nothing.
                if (!GoogleConnectionManager.getInstance().getGoogleApi().isConnecting() && !GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                    GoogleConnectionManager.getInstance().connect();
                } else {
                    createGeoFence(CoarseLocationProvider.getInstance().getLastKnownLocation());
                }
            }
            // Runs whenever the beacons preference reads false on API 26+, whatever the geo
            // preference is.
            if (!SharedPrefUtils.getBeaconsEnabled(appContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BeaconLocationReceiver.getInstance().initJobs(appContext);
            }
        } catch (Exception e) {
            // Only a fixed text is logged; the exception itself is dropped.
            LogEventsUtils.sendLogTextMessage(TAG, "failed to start location");
        }
    }

    /**
     * Removes currently set locationsCheck geo
     * sets new location check geo
     */
    public void removeAndReplaceOldGeo(final WeakReference contextRef) {
        // Removal only acts when a fence is tracked. A live context uses the asynchronous
        // GeofencingClient; otherwise the call goes through the older GeofencingApi on the shared
        // client.
        try {
            if (mList != null && mList.size() > 0 ) {
                List<String> geoListToRemove = new ArrayList<>();
                geoListToRemove.add(mList.get(0).getRequestId());
                if (contextRef != null && contextRef.get() != null) {
                    LocationServices.getGeofencingClient((Context) contextRef.get()).removeGeofences(geoListToRemove)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo removed");
                                        } else {
                                            LogEventsUtils.sendLogTextMessage(TAG, "Old locationsCheck geo not removed");
                                        }
                                    } catch (Exception e) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                                    }
                                }
                            });
                } else {
                    LocationServices.GeofencingApi.removeGeofences(GoogleConnectionManager.getInstance().getGoogleApi(), geoListToRemove);
                }
                // The entry is removed at once, before the asynchronous removal reports, and
                // whether or not that removal succeeds.
                mList.remove(0);
            }
            // With no last location the list stays empty, so a later getListSize returns 0 and
            // beginLocationMonitoring will try to place a fence again.
            if (CoarseLocationProvider.getInstance().getLastKnownLocation() != null) {
                createGeoFence(CoarseLocationProvider.getInstance().getLastKnownLocation());
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin replace geofences");
        }
    }

    /**
     * Starts location monitoring - geofences
     * Checks for locations in shared pref - if contains locations calls LocationsResponseHandler
     * to create geofences (proximity alerts)
     * If there is no locations handle last known location and tries again
     */
    public void beginLocationMonitoring() {
        try {
            // A stored location response is replayed as if the server had just answered with
            // status 200, which rebuilds its proximity alerts; a null or empty value is skipped. A
            // missing holder or context throws, the catch below logs it, and monitoring does not
            // start.
            if (SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()) != null &&
                    !SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()).equals("")) {
                new LocationsResponseHandler(PushConnector.appContextHolder.get()).onSuccess(200,
                        null, SharedPrefUtils.getOldLocations(PushConnector.appContextHolder.get()));
            }
            // getListSize returns 0 only when the list exists and is empty, or when it was null
            // and the client was connected. A fence is then placed at the last fix, and the same
            // fix is sent to ConnectionManager.checkLocations.
            if (LocationsCheckGeofence.getInstance().getListSize(PushConnector.appContextHolder.get()) == 0) {
                if (CoarseLocationProvider.getInstance().getLastKnownLocation() != null) {
                    createGeoFence(CoarseLocationProvider.getInstance().getLastKnownLocation());
                    ConnectionManager.getInstance().checkLocations(PushConnector.appContextHolder.get().getApplicationContext(),
                            CoarseLocationProvider.getInstance().getLastKnownLocation());
                }
            }
            // Only records that location is off; the steps above have already run either way.
            if (!LocationUtils.isLocationEnabled(PushConnector.appContextHolder.get())) {
                locationsPermissionNotSetFlag = true;
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Failed to begin location monitioring");
        }
    }

    /**
     * Started location monitoring geofences list
     *
     * @return number of geofences
     */
    public int getListSize(Context context) {
        // Null list with a connected client: create an empty list and return 0 so the caller
        // places a fence. Null list otherwise: call start to connect and return 1, so callers act
        // as if a fence exists and skip placing one for now.
        if (mList == null) {
            if (GoogleConnectionManager.isCreated() && GoogleConnectionManager.getInstance().isGoogleApiConnected()) {
                mList = new ArrayList<Geofence>();
                return 0;
            }
            start(context);
            return 1;
        }
        return mList.size();
    }

    /**
     * Creates Geofences with given location, change sensitivity and GEOFENCE_TRANSITION type,
     * Calls GeofencingRequest and handles with PendingIntent
     *
     * @param location - Location Coordinates
     *
     */
    public void createGeoFence(Location location) {
        try {
            if (PushConnector.appContextHolder.get() != null) {
                if (location != null) {
                    // Proximity alerts from non-empty fallback locations are rebuilt on every
                    // call, before the location-check fence is set.
                    if (!TextUtils.isEmpty(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()))) {
                        new LocationsResponseHandler(PushConnector.appContextHolder.get()).createProximityAlerts(
                                ResponseParser.parseLocations(SharedPrefUtils.getFallbackLocations(PushConnector.appContextHolder.get()), PushConnector.appContextHolder.get()));
                    }
                    // The location is saved before the fence is built, so it is stored even if
                    // adding the fence later fails.
                    SharedPrefUtils.setLastLocation(location, PushConnector.appContextHolder.get());
                    // A new list drops any earlier entry, so mList always mirrors the single fence
                    // being added now.
                    mList = new ArrayList<Geofence>();
                    mList.add(new Geofence.Builder()
                            // Set the request ID of the geofence. This is a string to identify this
                            // geofence.
                            .setRequestId(LOCATIONS_CHECK_GEOFENCE_REQUEST_ID)
                            .setCircularRegion(location.getLatitude(),
                                    location.getLongitude(), SharedPrefUtils.getLocationDistance(PushConnector.appContextHolder.get()))
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());

                    // With an initial exit trigger, the fence fires at once if the device is
                    // already outside it when it is added.
                    GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                            .addGeofences(mList)
                            .build();

                    // Same target, action and request code 0 as the API 26+ check stream in
                    // CoarseLocationProvider, so both share one PendingIntent, and
                    // FLAG_UPDATE_CURRENT keeps a single instance.
                    Intent intent = new Intent(PushConnector.appContextHolder.get(), GeoLocationBroadcastReceiver.class);
                    intent.setAction(CoarseLocationProvider.LOCATION_CHECK_ACTION);
                    PendingIntent mGeofencePendingIntent = PendingIntent.getBroadcast(PushConnector.appContextHolder.get(),
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                    // The add runs asynchronously and its outcome is only logged; mList is already
                    // updated whether or not it succeeds.
                    LocationServices.getGeofencingClient(PushConnector.appContextHolder.get()).addGeofences(geofencingRequest, mGeofencePendingIntent)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo added");
                                        } else {
                                            LogEventsUtils.sendLogTextMessage(TAG, "New LocationsCheck geo not added");
                                        }
                                    } catch (Exception e) {
                                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                                    }
                                }
                            });
                }

            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to add geofences");
        }

    }

    /**
     * Restarts location check monitoring if the process was never marked as stopped
     * or was stopped more than two minutes ago
     */
    public void checkOnProcess() {
        LogEventsUtils.sendLogTextMessage(TAG, "checking on process");
        // 120000 ms is two minutes: a processStopped value 90 s old leaves monitoring alone, while
        // one 150 s old, or null, restarts it.
        if ((processStopped == null) || (System.currentTimeMillis() - processStopped > 120000L)) {
            LogEventsUtils.sendLogTextMessage(TAG, "location monitoring process stopped. Restarting...");
            beginLocationMonitoring();
        }
    }
}
