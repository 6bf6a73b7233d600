/*
 * Checks the first start, where the device registers with the token kept in preferences and the
 * listener hears both the token and the issued id. Also checks that a second start adds no device.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestSupport {

    @Test
    public void startRegistersTheDeviceWithItsTokenAndTellsTheApp() {
        PushServer.Device device = startRegistered();
        String token = SharedPrefUtils.getRegistrationId(app);
        await(() -> token.equals(device.fields.get("token")) && heard.contains("XPushDeviceID=" + device.id));
        assertEquals(device.id, SharedPrefUtils.getServerDeviceId(app));
        assertTrue(heard.contains("deviceToken=" + token));
    }

    @Test
    public void aSecondStartDoesNotRegisterAgain() {
        startRegistered();
        // The second wait needs the server to hold exactly one device when it ends.
        startRegistered();
    }
}
