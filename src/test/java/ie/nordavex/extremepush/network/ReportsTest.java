/*
 * Sends location and beacon enters and exits, location checks and statistics through the
 * connection manager to the test push server, then checks what the device record there receives.
 * One test uses the XMPP settings to move reports to the upstream messaging path, which is read
 * back from the FirebaseMessaging log tag. Another holds reports while unregistered and then sends
 * them with an unknown device id to check that the SDK registers again.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.loopj.android.http.AsyncHttpResponseHandler;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends SdkTestSupport {

    /**
     * One beacon is used for every hit and exit; its uuid, major and minor appear in the expected
     * payloads.
     */
    private final BeaconData beacon = new BeaconData("b-uuid", 7, 9);

    /** Inside location 1 of the server's data, outside location 2. */
    private static Location centre() {
        Location location = new Location("gps");
        location.setLatitude(53.3498);
        location.setLongitude(-6.2603);
        return location;
    }

    @Test
    public void reportsReachTheServerTheEnterMessageIsShownAndChecksStoreLocations() {
        PushServer.Device device = startRegistered();
        ConnectionManager cm = ConnectionManager.getInstance();
        // Location 1 is entered and location 2 exited; the beacon hit and exit keep the given
        // timestamps 1000 and 2000 in their payloads.
        cm.hitLocation(app, "1", centre());
        cm.exitLocation(app, "2", centre());
        cm.hitBeacon(app, beacon, 1000L);
        cm.exitBeacon(app, beacon, 2000L);
        cm.checkLocations(app, centre());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> device.beaconHits.size() == 1 && device.beaconExits.size() == 1 && device.locationExits.size() == 1
                && SharedPrefUtils.getOldLocations(app) != null && shadowOf(nm).getNotification(43) != null);
        // Compared as strings, so the key order and number formatting of the stored report matter.
        assertEquals("[{location_id=1, latitude=53.3498, longitude=-6.2603}]", device.locationHits.toString());
        assertEquals("2", device.locationExits.get(0).get("location_id"));
        assertEquals("[{beacon={uuid=b-uuid, major=7, minor=9}, timestamp=1000}]", device.beaconHits.toString());
        assertEquals("[{beacon={uuid=b-uuid, major=7, minor=9}, timestamp=2000}]", device.beaconExits.toString());
        // The message shown for entering location 1 is posted as notification 43.
        assertEquals("Welcome to the city centre",
                shadowOf(nm).getNotification(43).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String locations = SharedPrefUtils.getOldLocations(app);
        // The checked locations store location 1, which holds the point, and not location 2.
        assertTrue(locations, locations.contains("\"id\":\"1\"") && !locations.contains("\"id\":\"2\""));
    }

    @Test
    public void eachXmppSettingSendsItsReportsUpstreamInsteadOfToTheServer() {
        PushServer.Device device = startRegistered();
        ConnectionManager cm = ConnectionManager.getInstance();
        // Geo XMPP moves only the location report upstream; the beacon hit still goes to the
        // server.
        SharedPrefUtils.setDefaultGeoXMPP(true, app);
        cm.hitLocation(app, "1", centre());
        cm.hitBeacon(app, beacon, 1000L);
        await(() -> upstream().size() == 1 && device.beaconHits.size() == 1);
        // Swapping the settings sends the location exit to the server and the beacon exit
        // upstream, so the server never sees the location hit or the beacon exit.
        SharedPrefUtils.setDefaultGeoXMPP(false, app);
        SharedPrefUtils.setDefaultBeaconXMPP(true, app);
        cm.exitLocation(app, "1", centre());
        cm.exitBeacon(app, beacon, 2000L);
        await(() -> upstream().size() == 2 && device.locationExits.size() == 1);
        assertTrue(device.locationHits.isEmpty() && device.beaconExits.isEmpty());
        String sent = upstream().toString();
        // Upstream fields are logged flattened, with the beacon as a JSON string, and each send
        // carries the device id.
        for (String field : new String[]{"type=locationHit", "location_id=1", "latitude=53.3498", "type=iBeaconExit",
                "beacon={\"uuid\":\"b-uuid\",\"major\":7,\"minor\":9}", "device_id=" + device.id}) {
            assertTrue(sent, sent.contains(field));
        }
    }

    private static List<String> upstream() {
        // Rebuilt from the log on each call, so await sees new upstream sends.
        List<String> sent = new CopyOnWriteArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) sent.add(item.msg);
        return sent;
    }

    @Test
    public void reportsRefusedWith401AreSentAgainWithTheOneNewDeviceId() {
        PushServer.Device first = startRegistered();
        // Waits until the stored registration id matches the token the server got, so the first
        // registration has finished before the device id is changed.
        await(() -> SharedPrefUtils.getRegistrationId(app).equals(first.fields.get("token")));
        // the reports are held (as before registration) and then sent together with an id the server does not know
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.setRegistered(false);
        SharedPrefUtils.setServerDeviceId(app, "99");
        cm.hitLocation(app, "1", centre());
        cm.exitLocation(app, "2", centre());
        cm.hitBeacon(app, beacon, 1000L);
        cm.exitBeacon(app, beacon, 2000L);
        cm.checkLocations(app, centre());
        // Registering again releases the five held reports, and each is refused with 401 for id
        // 99.
        cm.setRegistered(true);
        await(() -> server.device("2") != null && server.device("2").locationChecks.size() == 1
                && server.device("2").locationHits.size() == 1 && server.device("2").locationExits.size() == 1
                && server.device("2").beaconHits.size() == 1 && server.device("2").beaconExits.size() == 1);
        // Only one device is added, so the five refusals led to a single new registration, whose
        // id 2 is then stored.
        assertEquals("[1, 2]", server.deviceIds().toString());
        assertEquals("2", SharedPrefUtils.getServerDeviceId(app));
        assertEquals("2", server.device("2").locationExits.get(0).get("location_id"));
    }

    @Test
    public void statisticsAreSentOnlyWithADeviceId() {
        PushServer.Device device = startRegistered();
        List<Integer> answers = new CopyOnWriteArrayList<>();
        AsyncHttpResponseHandler handler = statusRecorder(answers);
        ConnectionManager cm = ConnectionManager.getInstance();
        // An empty device id keeps the first statistics from being sent, so that call records no
        // answer and never reaches the server.
        SharedPrefUtils.setServerDeviceId(app, "");
        cm.sendStatistics(app, Collections.singletonMap(1L, "unregistered"), handler);
        SharedPrefUtils.setServerDeviceId(app, device.id);
        cm.sendStatistics(app, Collections.singletonMap(2L, "registered"), handler);
        await(() -> !answers.isEmpty());
        // a second round trip gives a refused first packet time to be answered
        cm.sendStatistics(app, Collections.singletonMap(3L, "again"), handler);
        await(() -> answers.size() > 1);
        assertEquals("[200, 200]", answers.toString());
        // Only the two sends made with a device id are stored, keyed by their numbers.
        assertEquals("{2=registered, 3=again}", device.statistics.toString());
    }
}
