/*
 * Decides whether the app may use location. The geo feature flag must be on, and both coarse and
 * fine location permission must be granted. Below API 23 it checks the permissions directly; from
 * 23 it uses ContextCompat. If that method is missing, it probes by requesting no-power location
 * updates through Google Play services and treats a successful request as granted.
 * isLocationProvidersEnabled separately reports whether the GPS or the network provider is
 * switched on.
 */
package ie.nordavex.extremepush.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.location.GeoLocationService;

public final class LocationUtils {
    /**
     * Holds the PendingIntent from the most recent permission probe; each probe replaces it.
     */
    public static PendingIntent pi;
    private static String TAG = "LocationUtils";

    private LocationUtils() {
        // no op
    }

    public static boolean isLocationEnabled(Context context) {
        boolean isEnabled;

        // Both results are read on every path but used only below API 23.
        int checkCoarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int checkFine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        // The feature flag is checked first, so permissions are never consulted while geo is off.
        if (!SharedPrefUtils.getGeoEnabled(context)) {
            isEnabled = false;
            LogEventsUtils.sendLogTextMessage(TAG, "Location functionality not enabled in PushConnector");
        }
        else if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23, permissions are granted at install.
            if (checkCoarse == PackageManager.PERMISSION_GRANTED && checkFine == PackageManager.PERMISSION_GRANTED) {
                LogEventsUtils.sendLogTextMessage(TAG, "Android < 23: Location permissions configured correctly");
                isEnabled = true;
            }
            else {
                LogEventsUtils.sendLogTextMessage(TAG, "Android < 23: Location permissions not configured correctly");
                isEnabled = false;
            }
        }
        else {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Location permissions granted");
                    isEnabled = true;
                }
                else {
                    LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Location permissions not granted");
                    isEnabled = false;
                }
            } catch (NoSuchMethodError noSuchMethodError) {
                // Support library too old for runtime permission checks: probe with a location request
                try {

                    // PRIORITY_NO_POWER with a 1 ms interval delivers only fixes that other apps
                    // obtain, so the probe itself asks for no location work.
                    LocationRequest mLocationRequest = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_NO_POWER)
                            .setInterval(1);

                    Intent intent = new Intent(context, GeoLocationService.class);
                    intent.setAction(CoarseLocationProvider.LOCATION_PERMISSION_CHECK_ACTION);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every probe reuse one
                    // PendingIntent for this intent, and FLAG_IMMUTABLE keeps its contents from
                    // being changed by the receiver.
                    pi = PendingIntent.getService(context, 0,intent, PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT);
                    // Without a created and connected client, no request is made and the result is
                    // false, even if permission is granted.
                    if (GoogleConnectionManager.isCreated() && GoogleConnectionManager.getInstance().getGoogleApi().isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(GoogleConnectionManager.getInstance().getGoogleApi(), mLocationRequest, pi);
                        LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Support-v4 < 23 but location permissions granted");
                        isEnabled = true;
                    }
                    else {
                        LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Support-v4 < 23, GoogleApiClient not connected");
                        isEnabled = false;
                    }
                } catch (Exception e) {
                    // Any exception from the request, such as the SecurityException thrown when
                    // permission is missing, yields false.
                    LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Support-v4 < 23 and location permissions manually revoked by user");
                    isEnabled = false;
                }
            }
        }

        return isEnabled;
    }

    public static boolean isLocationProvidersEnabled(LocationManager locationManager) {
        // Passive and other providers are not counted; either GPS or network being on is enough.
        return  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
