/*
 * Checks that the inbox requests store what the test server holds for the device in
 * SharedPrefUtils. It also checks that deleting a message through an Activity removes it on the
 * server and lowers the stored badge.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends SdkTestSupport {

    @Test
    public void inboxCallsStoreWhatTheServerHoldsAndADeletionLowersTheBadge() throws Exception {
        PushServer.Device device = startRegistered();
        ConnectionManager cm = ConnectionManager.getInstance();
        // The four requests run at once; the await holds until every stored result has arrived,
        // since they may finish in any order.
        cm.getInbox(app);
        cm.getInboxList(app, 1, 5);
        cm.getInboxBadge(app, null);
        cm.getPushlist(app, 0, 5, 0);
        await(() -> SharedPrefUtils.getInboxHtml(app).contains("<li id=\"41\" class=\"unread\">Spring sale: Twenty")
                && !SharedPrefUtils.getInboxMessages(app).isEmpty() && SharedPrefUtils.getInboxBadge(app) == 2
                && SharedPrefUtils.getLatestNotifications(app).length() == 2);
        assertEquals(server.getBaseUrl() + "inbox/", SharedPrefUtils.getInboxUrl(app));
        // offset 1, limit 5: the second of the device's two messages only
        JSONArray page = new JSONArray(SharedPrefUtils.getInboxMessages(app));
        assertEquals(1, page.length());
        assertEquals("41", page.getJSONObject(0).getString("id"));
        assertEquals("40", SharedPrefUtils.getLatestNotifications(app).getJSONObject(0).getString("id"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The delete takes an Activity, so one is built; the badge drops from 2 to 1 and the
        // server keeps only message 41.
        cm.deleteInboxMessage(activity, "40");
        await(() -> SharedPrefUtils.getInboxBadge(activity) == 1);
        assertEquals(1, device.messages.size());
        assertEquals("41", device.messages.get(0).get("id"));
    }
}
