/*
 * Stores each successful location check answer as the old locations, turns it into geofences
 * through ResponseParser.parseLocations and hands them to the Play services geofencing client in
 * one GeofencingRequest. Enter and exit transitions come back as broadcasts to
 * GeoLocationBroadcastReceiver through the PendingIntent built in createProximityAlerts.
 */
package ie.nordavex.extremepush.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.location.GeoLocationBroadcastReceiver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.List;

/**
 * Handles the server's location check answer: keeps it and watches a geofence for each location,
 * whose enter and exit reach GeoLocationBroadcastReceiver.
 */
public class LocationsResponseHandler extends TextHttpResponseHandler {

    private static final String TAG = "LocationsResponseHandler";

    private final Context mContext;

    public LocationsResponseHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // The answer is saved before it is parsed, even when it is not JSON; in that case
        // parseLocations gives an empty list and createProximityAlerts only logs.
        SharedPrefUtils.setOldLocations(mContext, responseString);
        createProximityAlerts(ResponseParser.parseLocations(responseString, mContext));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Only logged: the stored locations and the geofences already added stay as they were.
        LogEventsUtils.sendLogErrorMessage(TAG, "Location check failed: " + statusCode + " " + responseString, throwable);
    }

    /**
     * Adds the geofences to Google Play services; a request id already watched is replaced.
     */
    public void createProximityAlerts(List<Geofence> geofences) {
        // The early return is needed because GeofencingRequest.Builder.build throws when no
        // geofence was added.
        if (geofences.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "No locations to watch");
            return;
        }
        // INITIAL_TRIGGER_ENTER makes a device that is already inside a circle report an enter as
        // soon as the geofence is added, not only on its next crossing.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        // Each call uses the same component, action and request code 0, so it gets the same
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes rather than making a second one.
        Intent intent = new Intent(mContext, GeoLocationBroadcastReceiver.class);
        intent.setAction(GeoLocationBroadcastReceiver.LOCATION_GEOFENCE_ACTION);
        // Mutable: Google Play services adds the geofencing event to the intent as extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        LocationServices.getGeofencingClient(mContext).addGeofences(request, pendingIntent)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Runs later, once Play services answers; the count logged is the size of
                        // the list that was requested.
                        if (task.isSuccessful()) {
                            LogEventsUtils.sendLogTextMessage(TAG, geofences.size() + " location geofences added");
                        } else {
                            LogEventsUtils.sendLogErrorMessage(TAG, "Location geofences not added", task.getException());
                        }
                    }
                });
    }
}
