/*
 * Exercises CoarseLocationProvider's requests and retries, LocationUtils' checks, and geofences
 * built from stored server locations and from the current location. It also covers
 * GeoLocationBroadcastReceiver turning location results and geofence events into server requests.
 * Play services is not connected except where onConnected is called by hand, so most assertions
 * count log lines in ShadowLog or look up registered PendingIntents.
 */
package ie.nordavex.extremepush.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/** Coarse location, geofences and the location receiver, with geo on and location permitted. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends SdkTestSupport {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Before
    public void setUpLocation() throws Exception {
        SharedPrefUtils.setGeoEnabled(app, true);
        // LogEventsUtils writes text messages only while logs are enabled, and the log counts
        // below depend on them.
        SharedPrefUtils.setLogsEnabled(true, app);
        shadowOf(app).grantPermissions(COARSE, FINE);
    }

    @Test
    public void coarseRequestAsksForBothStreamsUnlessLowPowerAndRetriesWhileOff() {
        // In low power mode only the check stream is asked for: the check PendingIntent exists,
        // the update one does not, and no rate request is logged.
        SharedPrefUtils.setLowPowerGeo(app, true);
        // asking for notifications leaves beacons off, so their jobs are started
        SharedPrefUtils.setNotificationRequestEnabled(app, true);
        start();
        assertEquals(1, logged("Beacons not enabled"));
        assertEquals(1, logged("NOT Connected - setLocationCheckUpdates"));
        assertEquals(0, logged("NOT Connected - setLocationCheckRate"));
        assertNotNull(pi(CoarseLocationProvider.LOCATION_CHECK_ACTION));
        assertNull(pi(CoarseLocationProvider.LOCATION_UPDATE_ACTION));

        // With low power off the same request also asks for the update stream, adding the rate log
        // line and the update PendingIntent.
        SharedPrefUtils.setLowPowerGeo(app, false);
        CoarseLocationProvider.getInstance().requestCoarseLocation(app, 10, 100, 30);
        assertEquals(1, logged("NOT Connected - setLocationCheckRate"));
        assertNotNull(pi(CoarseLocationProvider.LOCATION_UPDATE_ACTION));

        // Without fine permission the check is retried on the main looper. There is none by 9 s,
        // the first comes at 10 s, and there are only three in all after five more minutes. The
        // static retry count is reset to 0 in SdkTestSupport.
        shadowOf(app).denyPermissions(FINE);
        CoarseLocationProvider.getInstance().requestCoarseLocation(app, 10, 100, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, logged("Retrying location check"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, logged("Retrying location check"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(3, logged("Retrying location check"));
        assertEquals(2, logged("NOT Connected - setLocationCheckUpdates"));
    }

    @Test
    public void permissionCheckNeedsGeoOnBothPermissionsAndAProvider() {
        // isLocationEnabled needs the geo flag on and the coarse permission granted.
        SharedPrefUtils.setGeoEnabled(app, false);
        assertFalse(LocationUtils.isLocationEnabled(app));
        SharedPrefUtils.setGeoEnabled(app, true);
        assertTrue(LocationUtils.isLocationEnabled(app));
        shadowOf(app).denyPermissions(COARSE);
        assertFalse(LocationUtils.isLocationEnabled(app));

        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(LocationUtils.isLocationProvidersEnabled(manager));
        // Either provider is enough: network alone makes the check true.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(LocationUtils.isLocationProvidersEnabled(manager));
    }

    @Test
    public void onceConnectedTheDroppedRequestsAreMade() {
        // Locations stored from an earlier answer are used once connected. Before onConnected no
        // geofence PendingIntent exists; afterwards it does, and the check request is made a
        // second time.
        SharedPrefUtils.setOldLocations(app, "{\"locations\":[{\"id\":\"2\",\"latitude\":51.8985,\"longitude\":-8.4756,\"radius\":500}]}");
        start();
        assertNull(pi(GeoLocationBroadcastReceiver.LOCATION_GEOFENCE_ACTION));
        GoogleConnectionManager.getInstance().onConnected(null);
        assertEquals(2, logged("NOT Connected - setLocationCheckUpdates"));
        assertNotNull(pi(GeoLocationBroadcastReceiver.LOCATION_GEOFENCE_ACTION));
        // Adding the geofences then fails here, which the SDK logs once.
        await(() -> logged("Location geofences not added") == 1);
    }

    @Test
    public void checkAnswerIsStoredAndItsLocationsWatched() {
        // Location 9 has no radius, so its fence takes the stored distance 250; location 1 keeps
        // its own 200.
        SharedPrefUtils.setLocationDistance(250f, app);
        String answer = "{\"locations\":[{\"id\":\"1\",\"latitude\":53.3498,\"longitude\":-6.2603,\"radius\":200.0},"
                + "{\"id\":\"9\",\"latitude\":1.5,\"longitude\":2.5}]}";
        start();
        // Called directly with status 200, the handler stores the answer unchanged and registers
        // its locations as geofences.
        new LocationsResponseHandler(app).onSuccess(200, null, answer);
        assertEquals(answer, SharedPrefUtils.getOldLocations(app));
        assertNotNull(pi(GeoLocationBroadcastReceiver.LOCATION_GEOFENCE_ACTION));
        await(() -> logged("Location geofences not added") == 1);

        List<Geofence> fences = ResponseParser.parseLocations(answer, app);
        assertEquals(2, fences.size());
        assertFence(fences.get(0), "1", 53.3498, -6.2603, 200f);
        assertFence(fences.get(1), "9", 1.5, 2.5, 250f);
        // A body that is not JSON gives an empty list, not an exception.
        assertTrue(ResponseParser.parseLocations("<html>", app).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void checkGeofenceSurroundsTheLocationWithTheStoredDistance() throws Exception {
        SharedPrefUtils.setLocationDistance(300f, app);
        start();
        // The fence around the current location has request id XP_Location_GEO and the stored 300
        // as radius, and the location is saved as the last location.
        LocationsCheckGeofence.getInstance().createGeoFence(at(53.35, -6.26));
        assertEquals(-6.26, SharedPrefUtils.getLastLocation(app).getLongitude(), 1e-4);
        // mList is private and static, so it is read by reflection with a null instance.
        Field list = LocationsCheckGeofence.class.getDeclaredField("mList");
        list.setAccessible(true);
        assertFence(((List<Geofence>) list.get(null)).get(0), "XP_Location_GEO", 53.35, -6.26, 300f);
        await(() -> logged("New LocationsCheck geo not added") == 1);
    }

    @Test
    public void receiverSendsChecksHitsAndExitsAndKeepsUpdates() throws Exception {
        PushServer.Device device = startRegistered();
        GeoLocationBroadcastReceiver receiver = new GeoLocationBroadcastReceiver();
        Location centre = at(53.3498, -6.2603);
        // A check intent carrying a geofence exit makes the receiver send a check with the
        // triggering location. The server's answer, which includes location 1, is stored as old
        // locations.
        receiver.onReceive(app, event(CoarseLocationProvider.LOCATION_CHECK_ACTION, Geofence.GEOFENCE_TRANSITION_EXIT, centre));
        await(() -> SharedPrefUtils.getOldLocations(app) != null);
        assertEquals(-6.2603, (Double) device.locationChecks.get(0).get("longitude"), 1e-9);
        assertTrue(SharedPrefUtils.getOldLocations(app).contains("\"id\":\"1\""));
        // A check intent with a LocationResult sends a second check with that result's location.
        receiver.onReceive(app, result(CoarseLocationProvider.LOCATION_CHECK_ACTION, at(51.8985, -8.4756)));
        await(() -> device.locationChecks.size() == 2);
        assertEquals(51.8985, (Double) device.locationChecks.get(1).get("latitude"), 1e-9);

        // An update result is only stored as the last location, done by the time onReceive
        // returns, so no wait is needed.
        receiver.onReceive(app, result(CoarseLocationProvider.LOCATION_UPDATE_ACTION, at(52.5, -7.5)));
        assertEquals(52.5, SharedPrefUtils.getLastLocation(app).getLatitude(), 1e-4);

        PendingIntent fences = pi(GeoLocationBroadcastReceiver.LOCATION_GEOFENCE_ACTION);
        // Sending the registered geofence PendingIntent an enter, then an exit, for location 1
        // reports a hit and an exit, each with location_id 1.
        fences.send(app, 0, event(null, Geofence.GEOFENCE_TRANSITION_ENTER, centre));
        await(() -> device.locationHits.size() == 1);
        fences.send(app, 0, event(null, Geofence.GEOFENCE_TRANSITION_EXIT, centre));
        await(() -> device.locationExits.size() == 1);
        assertEquals("1", device.locationHits.get(0).get("location_id"));
        assertEquals("1", device.locationExits.get(0).get("location_id"));
    }

    /** A geofencing event as Google Play services delivers it, for location 1 of the server. */
    private static Intent event(String action, int transition, Location where) {
        // The geofence is written to a Parcel and kept as its marshalled bytes in a list, beside
        // the transition and triggering location extras.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("1").setCircularRegion(where.getLatitude(), where.getLongitude(), 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>(Arrays.asList(parcel.marshall()));
        // marshall copies the bytes out, so the parcel can be recycled before the intent is built.
        parcel.recycle();
        return new Intent(action).putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    private static Intent result(String action, Location where) {
        return new Intent(action).putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Arrays.asList(where)));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * FLAG_NO_CREATE returns null when no matching broadcast exists, so this checks without
     * creating one. FLAG_MUTABLE is set since a mutability flag is required from API 31.
     */
    private PendingIntent pi(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(app, GeoLocationBroadcastReceiver.class).setAction(action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Counts log lines of any tag whose message contains the text, so repeated lines all count.
     */
    private static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).contains(text)) count++;
        }
        return count;
    }

    private static void assertFence(Geofence fence, String id, double latitude, double longitude, float radius) {
        assertEquals(id, fence.getRequestId());
        assertEquals(latitude, fence.getLatitude(), 1e-9);
        assertEquals(longitude, fence.getLongitude(), 1e-9);
        assertEquals(radius, fence.getRadius(), 0f);
    }
}
