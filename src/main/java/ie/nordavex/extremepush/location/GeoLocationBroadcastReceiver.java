/*
 * Dispatches each location intent by its action, and ignores any other action. A location check
 * takes its location from a geofence event or, failing that, from a fused location result. It
 * stores that location, rebuilds the geofences and asks the server about nearby locations. A
 * location update only stores the newest location. A geofence event reports an enter or exit for
 * each triggering geofence. A permission-check answer removes the probe's location updates when it
 * can.
 */
package ie.nordavex.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

/**
 * Receives the location updates and geofence transitions that Google Play services delivers
 * (API 26 and above; GeoLocationService passes older ones to handleIntent too).
 */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GeoLocationBroadcastReceiver";

    /**
     * Action of the geofences added for the server's locations (LocationsResponseHandler).
     */
    public static final String LOCATION_GEOFENCE_ACTION = "location_geofence";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Everything runs synchronously inside onReceive, on the receiver's thread.
        handleIntent(context, intent);
    }

    /**
     * Handles one location intent by its action.
     */
    static void handleIntent(Context context, Intent intent) {
        // Only the application context is passed on, not the receiver's or the service's own
        // context.
        final Context appContext = context.getApplicationContext();
        final String action = intent.getAction();
        if (CoarseLocationProvider.LOCATION_CHECK_ACTION.equals(action)) {
            // Either the exit of the location check geofence or a low-power location update.
            Location location = null;
            // The geofence event is tried first; when it is null or in error, the fused location
            // result is tried instead.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event != null && !event.hasError()) {
                location = event.getTriggeringLocation();
            } else if (LocationResult.hasResult(intent)) {
                // The most recent location in the delivered result.
                location = LocationResult.extractResult(intent).getLastLocation();
            }
            // Neither source gave a location, so nothing is stored and the server is not asked.
            if (location == null) {
                LogEventsUtils.sendLogTextMessage(TAG, "Location check without a location");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, "Location check at " + location.getLatitude() + "," + location.getLongitude());
            // Records where this check happened, before the geofences are rebuilt and the server
            // is asked.
            SharedPrefUtils.setLastCheckedLocation(location, appContext);
            LocationsCheckGeofence.getInstance().removeAndReplaceOldGeo(new WeakReference<>(appContext));
            ConnectionManager.getInstance().checkLocations(appContext, location);
        } else if (CoarseLocationProvider.LOCATION_UPDATE_ACTION.equals(action)) {
            // extractResult gives null when the intent has no result, hence the null check.
            LocationResult result = LocationResult.extractResult(intent);
            if (result != null && result.getLastLocation() != null) {
                SharedPrefUtils.setLastLocation(result.getLastLocation(), appContext);
            }
        } else if (LOCATION_GEOFENCE_ACTION.equals(action)) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null || event.hasError()) {
                // Logs the error code, or "none" when there is no event at all; no hit or exit is
                // sent.
                LogEventsUtils.sendLogTextMessage(TAG, "Geofence event error: " + (event == null ? "none" : event.getErrorCode()));
                return;
            }
            // One transition applies to every triggering geofence; transitions other than enter
            // and exit match neither branch and are dropped.
            for (Geofence geofence : event.getTriggeringGeofences()) {
                if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // The geofence's request id is sent as the location's id, together with the
                    // location that triggered the event.
                    ConnectionManager.getInstance().hitLocation(appContext, geofence.getRequestId(), event.getTriggeringLocation());
                } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    ConnectionManager.getInstance().exitLocation(appContext, geofence.getRequestId(), event.getTriggeringLocation());
                }
            }
        } else if (CoarseLocationProvider.LOCATION_PERMISSION_CHECK_ACTION.equals(action)) {
            // The probe from LocationUtils was answered, so it is no longer needed.
            if (LocationUtils.pi != null && GoogleConnectionManager.isCreated() && GoogleConnectionManager.getInstance().isGoogleApiConnected()) {
                // Removal needs the probe's PendingIntent and a connected client; without them
                // this step is skipped and only the log line follows.
                LocationServices.FusedLocationApi.removeLocationUpdates(GoogleConnectionManager.getInstance().getGoogleApi(), LocationUtils.pi);
            }
            LogEventsUtils.sendLogTextMessage(TAG, "Location permission check answered");
        }
    }
}
