/*
 * Registers two fused-location subscriptions with Google Play services that deliver fixes through
 * a PendingIntent rather than a listener: a low-power check stream driven by a minute interval and
 * a minimum displacement, and an optional balanced-accuracy update stream driven by a seconds
 * interval. requestCoarseLocation is the entry point; it stores the application context in
 * PushConnector.appContextHolder and, while location is disabled, schedules up to three delayed
 * retries counted in the static retry field. The subscriptions, the removal and the last-location
 * lookup act only when the Google API client shared through GoogleConnectionManager is already
 * connected; otherwise they just log.
 */
package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Location Update Provider class that creates PendingIntent for service or broadcast
 * and requests GoogleApi for changes in coordinates
 * 1.location check and 2.location update
 */
public class CoarseLocationProvider {

    /**
     * Created lazily by getInstance and then reused, so every caller shares the same provider and
     * the same retry counter.
     */
    private static CoarseLocationProvider mInstance;

    /**
     * Both streams use request code 0 and the same target class, so these action strings are what
     * keep their PendingIntents distinct and let the receiver or service tell which stream fired.
     */
    public static final String LOCATION_CHECK_ACTION = "location_check";
    public static final String LOCATION_PERMISSION_CHECK_ACTION = "location_permission_check";
    public static final String LOCATION_UPDATE_ACTION = "location_update";
    protected static final String TAG = "CoarseLocationProvider";
    /**
     * Convert the caller's minute and second values into the milliseconds that LocationRequest
     * expects.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long SECOND = 1000L;

    public static CoarseLocationProvider getInstance() {
        if (null == mInstance) {
            mInstance = new CoarseLocationProvider();
        }
        return mInstance;
    }

    private CoarseLocationProvider() {
    }

    /**
     * <p>
     * Request changes in coordinates using intent with PendingIntent
     * 1.location check and 2.location update
     * <p>
     *
     * @param locCheckTime  - interval time for location check in minutes
     * @param locationMinUpdate - min distance in meters for location check
     * @param updateTime - interval time for location update in seconds
     */
    public void requestCoarseLocation(final Context context, final long locCheckTime, final float locationMinUpdate, final long updateTime) {
        // A null context skips this step, leaving any context stored earlier in place for
        // LocationsCheckGeofence to use.
        if (context != null) {
            PushConnector.appContextHolder = new WeakReference<>(context.getApplicationContext());
        }
        // Below API 23 nothing is scheduled, so a disabled location setting ends the request. The
        // delay is SECOND times locCheckTime, so a locCheckTime of 5 waits 5000 ms.
        if (!LocationUtils.isLocationEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // new Handler() binds to the calling thread's Looper, so this path needs a thread
                // that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Trace: the first call schedules a check; runs at retry 0, 1 and 2
                        // increment it and call again; the run that sees 3 resets it to 0 and
                        // stops. That gives three retries after the first attempt, and because
                        // retry is static, overlapping chains share the count.
                        if (retry < 3) {
                            retry++;
                            LogEventsUtils.sendLogTextMessage(TAG, "Retrying location check");
                            requestCoarseLocation(context, locCheckTime, locationMinUpdate, updateTime);
                        } else {
                            retry = 0;
                        }
                    }
                }, SECOND * locCheckTime);
            }
        } else {
            // Resetting here gives a later period with location off a full three retries.
            retry = 0;
            setLocationCheckUpdates(context, locCheckTime, locationMinUpdate);
            // The faster stream is added only when the low-power geo preference is off; an
            // updateTime of zero or less skips it.
            if (!(SharedPrefUtils.getLowPowerGeo(context)) && (updateTime > 0)) {
                setLocationCheckRate(context, updateTime);
            }
        }
    }

    /**
     * Builds the low-power request: with locCheckTime 10 the interval is 600000 ms and the fastest
     * interval 300000 ms, and no fix is delivered until the device has moved at least
     * locationMinUpdate metres.
     */
    private void setLocationCheckUpdates(Context context, long locCheckTime, float locationMinUpdate) {
        try {

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setInterval(MINUTE * locCheckTime);
            locationRequest.setFastestInterval((MINUTE * locCheckTime) / 2);
            locationRequest.setSmallestDisplacement(locationMinUpdate);

            PendingIntent locationPendingIntent = null;
            // API 26+ delivers to the broadcast receiver, older versions start the service.
            // FLAG_MUTABLE lets the fused provider add the location to the intent. Calling again
            // yields a matching PendingIntent, so the provider replaces the earlier request rather
            // than adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent mServiceIntent = new Intent(context, GeoLocationBroadcastReceiver.class);
                mServiceIntent.setAction(LOCATION_CHECK_ACTION);
                locationPendingIntent = PendingIntent.getBroadcast(context, 0, mServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                Intent mServiceIntent = new Intent(context, GeoLocationService.class);
                mServiceIntent.setAction(LOCATION_CHECK_ACTION);
                locationPendingIntent = PendingIntent.getService(context, 0, mServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // If the client is not connected the request is dropped with only a log line, so the
            // client must be connected before this runs.
            if (GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                LogEventsUtils.sendLogTextMessage(TAG, "Google API Connected - setLocationCheckUpdates");
                LocationServices.FusedLocationApi.requestLocationUpdates(GoogleConnectionManager.getInstance().getGoogleApi(),
                        locationRequest, locationPendingIntent);
            } else {
                LogEventsUtils.sendLogTextMessage(TAG, "Google API NOT Connected - setLocationCheckUpdates");
            }

        } catch (Exception e) {
            // Every exception ends here, including a SecurityException from a revoked location
            // permission; the permission hint is logged only on API 23+, where runtime permissions
            // exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            }
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
    }

    /**
     * Same pattern as the check stream, but with balanced accuracy, an interval in seconds and no
     * displacement limit: an updateTime of 30 requests a fix every 30000 ms.
     */
    private void setLocationCheckRate(Context context, long updateTime) {
        try {

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(SECOND * updateTime);

            PendingIntent locationPendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent mServiceIntent = new Intent(context, GeoLocationBroadcastReceiver.class);
                mServiceIntent.setAction(LOCATION_UPDATE_ACTION);
                locationPendingIntent = PendingIntent.getBroadcast(context, 0, mServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                Intent mServiceIntent = new Intent(context, GeoLocationService.class);
                mServiceIntent.setAction(LOCATION_UPDATE_ACTION);
                locationPendingIntent = PendingIntent.getService(context, 0, mServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                LogEventsUtils.sendLogTextMessage(TAG, "Google API Connected - setLocationCheckRate");
                LocationServices.FusedLocationApi.requestLocationUpdates(GoogleConnectionManager.getInstance().getGoogleApi(),
                        locationRequest, locationPendingIntent);
            } else {
                LogEventsUtils.sendLogTextMessage(TAG, "Google API NOT Connected - setLocationCheckRate");
            }

        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            }
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
    }

    /**
     * Remove location update for a given location listener
     *
     * @param listener - location listener to which results are returned
     */
    public void onStop(LocationListener listener) {
        // Removes only requests registered with this listener; the PendingIntent streams set up
        // above stay registered.
        try {
            if (GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                LogEventsUtils.sendLogTextMessage(TAG, "Google API Connected - onStop");
                LocationServices.FusedLocationApi.removeLocationUpdates(GoogleConnectionManager.getInstance().getGoogleApi(), listener);
            } else {
                LogEventsUtils.sendLogTextMessage(TAG, "Google API NOT Connected - onStop");
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            }
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
    }

    /**
     * Method returns last know Location
     *
     * @return last known location Location object
     */
    public Location getLastKnownLocation() {
        // Checks isCreated first so that a missing client is not created as a side effect. The
        // method returns null when the client does not exist, is not connected, has no fix yet, or
        // throws.
        try {
            if (GoogleConnectionManager.isCreated()) {
                if (GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Google API Connected - getLastKnownLocation");
                    return LocationServices.FusedLocationApi.getLastLocation(GoogleConnectionManager.getInstance().getGoogleApi());
                } else {
                    LogEventsUtils.sendLogTextMessage(TAG, "Google API NOT Connected - getLastKnownLocation");
                }
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LogEventsUtils.sendLogTextMessage(TAG, "Location runtime permission revoked?");
            }
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Counts delayed retries for requestCoarseLocation across all calls and is reset to 0 on
     * success or after the third retry.
     */
    private static int retry = 0;
}
