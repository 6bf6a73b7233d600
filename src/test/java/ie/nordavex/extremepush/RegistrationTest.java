/*
 * Runs the SDK against the local push server from SdkTestSupport. A request made before the device
 * has an id waits and goes out under the id issued later. A failed registration keeps it waiting
 * until a later start succeeds. A refused id leads to one fresh registration. Updates send only
 * changed fields. The server hands out ids "1" then "2".
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.os.Build;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LibVersion;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.TimeUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/** Registration holding and releasing requests, registering again on a 401, and device updates. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SdkTestSupport {

    private void awaitTag(String deviceId, String tag) {
        // The device is null until registered, and each tag is stored as the map {"tag": name}.
        await(() -> server.device(deviceId) != null && server.device(deviceId).tags.contains(Map.of("tag", tag)));
    }

    @Test
    public void aRequestMadeRightAfterStartWaitsForTheIssuedDeviceId() throws Exception {
        start();
        ConnectionManager.getInstance().hitTag("opened");
        // Not registered yet, so the tag must be held rather than dropped for awaitTag to pass.
        assertFalse(ConnectionManager.getInstance().getRegistered());
        awaitTag("1", "opened");
        assertEquals("1", SharedPrefUtils.getServerDeviceId(app));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        List<String> seeded = List.of("device_os", "device_id", "name", "timezone", "bundle_version", "lib_version", "language");
        Map<String, Object> fields = server.device("1").fields;
        assertEquals(List.of(Build.VERSION.RELEASE, "android-id-1", Build.BRAND, TimeUtils.getUtcTimeZone(),
                info.versionName + " " + info.versionCode, LibVersion.VER, Locale.getDefault().getLanguage()),
                seeded.stream().map(fields::get).collect(Collectors.toList()));
        // None of the fields sent at registration counts as changed afterwards, so a later update
        // would not resend them.
        assertTrue(Collections.disjoint(FingerPrintManager.getChangedFields(app).keySet(), seeded));
    }

    @Test
    public void aFailedRegistrationKeepsRequestsHeldUntilTheNextStartRegisters() throws Exception {
        // With the server stopped first, registration fails; the RegisterOnServerHandler log line
        // marks that the attempt has ended.
        server.stop();
        start();
        ConnectionManager.getInstance().hitTag("held");
        await(() -> !ShadowLog.getLogsForTag("RegisterOnServerHandler").isEmpty());
        assertFalse(ConnectionManager.getInstance().getRegistered());
        assertEquals("", SharedPrefUtils.getServerDeviceId(app));
        // Port 0 takes a free port, and start() reads the new base url, so the second start
        // registers with a fresh server that issues id 1.
        server = PushServer.start(0);
        start();
        awaitTag("1", "held");
    }

    @Test
    public void aDeviceIdTheServerDoesNotKnowMakesTheDeviceRegisterAgainOnce() {
        PushServer.Device first = startRegistered();
        await(() -> first.fields.containsKey("token") && heard.contains("XPushDeviceID=1"));
        SharedPrefUtils.setServerDeviceId(app, "99");
        ConnectionManager.getInstance().hitTag("refused");
        ConnectionManager.getInstance().hitTag("refused too");
        // Two refused requests still yield one new id: the server ends with exactly two devices,
        // the second carrying the same full set of fields as the first.
        await(() -> "2".equals(SharedPrefUtils.getServerDeviceId(app)) && heard.contains("XPushDeviceID=2"));
        ConnectionManager.getInstance().hitTag("after");
        awaitTag("2", "after");
        assertEquals(2, server.deviceIds().size());
        assertEquals(first.fields.keySet(), server.device("2").fields.keySet());
    }

    @Test
    public void aDeviceUpdateSendsOnlyWhatChangedSinceTheLastOne() {
        // The default zone is process-wide, so it is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            PushServer.Device device = startRegistered();
            await(() -> device.fields.containsKey("token") && heard.contains("XPushDeviceID=1"));
            device.fields.clear();
            SharedPrefUtils.setSharedExternalId("customer-7", app);
            ConnectionManager.getInstance().updateDevice(app);
            // The second update has nothing new, so the fields still hold only external_id.
            ConnectionManager.getInstance().updateDevice(app);
            await(() -> !device.fields.isEmpty());
            assertEquals(Map.of("external_id", "customer-7"), device.fields);
            device.fields.clear();
            // Offset -570 minutes gives sign '-', 570 / 60 = 9 and 570 % 60 = 30, so "-09:30".
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Marquesas"));
            ConnectionManager.getInstance().updateDevice(app);
            await(() -> !device.fields.isEmpty());
            assertEquals(Map.of("timezone", "-09:30"), device.fields);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
