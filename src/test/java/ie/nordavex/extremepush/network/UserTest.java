/*
 * Checks that user updates and profile imports report the server's answer, or a failure, to the
 * app's XPCallbackHandler. It also checks that a user update lets a held device update go out.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class UserTest extends SdkTestSupport {

    /** What the app's callback heard: "ok answer" or "fail error". */
    private final List<String> told = new CopyOnWriteArrayList<>();

    private final XPCallbackHandler callback = new XPCallbackHandler() {
        public void onSuccess(String response) {
            told.add("ok " + response);
        }

        public void onFailure(String error) {
            told.add("fail " + error);
        }
    };

    @Test
    public void updateAndImportTellTheAppAndTheUpdateReleasesTheDeviceUpdateChain() throws Exception {
        PushServer.Device d = startRegistered();
        ConnectionManager cm = ConnectionManager.getInstance();
        // updateOngoing is private, so it is read by reflection to wait until the registration's
        // own device update is done.
        Field ongoing = ConnectionManager.class.getDeclaredField("updateOngoing");
        ongoing.setAccessible(true);
        await(() -> d.fields.containsKey("token") && !ongoing.getBoolean(cm));
        // Marking an update as ongoing makes the next updateDevice wait, so external_id is held
        // back.
        cm.setUpdateOngoing(true);
        SharedPrefUtils.setSharedExternalId("ext-1", app);
        cm.updateDevice(app);
        cm.importUser(app, new JSONObject().put("email", "ann@example.com"), callback);
        await(() -> told.size() == 1);
        // The import has answered; the sleep gives a wrongly released device update time to arrive
        // before checking that it did not.
        Thread.sleep(300);
        assertFalse(d.fields.containsKey("external_id"));
        // The user update's answer releases the held device update, which then sends external_id
        // ext-1.
        cm.updateUser(app, new JSONObject().put("name", "Ann"), callback);
        await(() -> told.size() == 2 && "ext-1".equals(d.fields.get("external_id")));
        assertEquals(List.of("ok {\"status\":\"ok\"}", "ok {\"status\":\"ok\"}"), told);
        assertEquals(Collections.singletonMap("name", "Ann"), d.userUpdates.get(0));
        assertEquals(Collections.singletonMap("email", "ann@example.com"), d.profileImports.get(0));
    }

    @Test
    public void anUnreachableServerIsToldToTheApp() throws Exception {
        startRegistered();
        // Port 1 on localhost refuses connections, so both calls end in onFailure.
        SharedPrefUtils.setServerUrl("http://127.0.0.1:1/", app);
        ConnectionManager.getInstance().updateUser(app, new JSONObject().put("name", "Ann"), callback);
        ConnectionManager.getInstance().importUser(app, new JSONObject().put("email", "a@b.c"), callback);
        await(() -> told.size() == 2);
        assertTrue(told.get(0).startsWith("fail ") && told.get(1).startsWith("fail "));
    }
}
