/*
 * Drives the connection manager's tag, impression, event, action, delivery and redeem hits against
 * the test push server and checks what the device records on that server end up holding. Each test
 * starts a registered SDK through go(), sets batching or server settings through SharedPrefUtils,
 * fires hits, then polls with await until the server's lists reach the expected sizes. The batched
 * tests also watch the BundleMemory locks, which are set while a bundle is being sent.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class HitsTest extends SdkTestSupport {

    /**
     * Set by go(); each test must call go() before using it.
     */
    private ConnectionManager cm;

    /** Starts the SDK registered, then takes its (new) connection manager. */
    private PushServer.Device go() {
        PushServer.Device device = startRegistered();
        cm = ConnectionManager.getInstance();
        return device;
    }

    /** The item of the list whose key holds value, or null. */
    private static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
        // Returns the first match in list order. equals is called on value, so value must not be
        // null, and an item lacking the key never matches.
        for (Map<String, Object> item : items) if (value.equals(item.get(key))) return item;
        return null;
    }

    @Test
    public void immediateHitsGoOutAtOnceAndAHitWithAValueAsAOneItemBundle() {
        PushServer.Device d = go();
        // With batching off, each hit is sent at once. A hit without a value arrives holding only
        // its key, while one with a value also carries a timestamp.
        cm.hitTag("plain");
        cm.hitTag("level", "3");
        cm.hitImpression("banner");
        cm.hitImpression("offer", "7");
        await(() -> d.tags.size() == 2 && d.impressions.size() == 2);
        assertEquals(Collections.singletonMap("tag", "plain"), find(d.tags, "tag", "plain"));
        assertEquals("3", find(d.tags, "tag", "level").get("value"));
        assertNotNull(find(d.tags, "tag", "level").get("timestamp"));
        assertEquals(Collections.singletonMap("impression", "banner"), find(d.impressions, "impression", "banner"));
        assertEquals("7", find(d.impressions, "impression", "offer").get("value"));
    }

    @Test
    public void batchedHitsAreHeldUntilTheLimitOrARelease() throws Exception {
        // Tag limit 2 and impression limit 3: a and b fill the tag limit and go out as one bundle,
        // c waits, and the two impressions stay under their limit.
        SharedPrefUtils.setTagsBatching(true, app);
        SharedPrefUtils.setTagStoreLimit(2, app);
        SharedPrefUtils.setImpressionsBatching(true, app);
        SharedPrefUtils.setImpressionStoreLimit(3, app);
        PushServer.Device d = go();
        cm.hitTag("a");
        cm.hitTag("b", "1");
        cm.hitTag("c");
        cm.hitImpression("x");
        cm.hitImpression("y", "2");
        // Waiting for tLock to drop means the first tag bundle's send has finished; the sleep
        // gives a wrong extra send time to arrive before the absence checks.
        await(() -> d.tags.size() == 2 && !BundleMemory.tLock);
        Thread.sleep(300);
        assertNull(find(d.tags, "tag", "c"));
        assertTrue(d.impressions.isEmpty());
        assertEquals("1", find(d.tags, "tag", "b").get("value"));
        // Unlike an immediate hit, a batched hit without a value still carries a timestamp.
        assertNotNull(find(d.tags, "tag", "a").get("timestamp"));
        // A release sends what is held below the limit: c joins a and b, and x and y go out
        // together.
        cm.releaseTags();
        cm.releaseImpressions();
        await(() -> d.tags.size() == 3 && d.impressions.size() == 2);
        assertNotNull(find(d.tags, "tag", "c").get("timestamp"));
        assertEquals("2", find(d.impressions, "impression", "y").get("value"));
        assertNotNull(find(d.impressions, "impression", "x").get("timestamp"));
    }

    @Test
    public void aFailedBundleIsSavedAgainAndGoesOutWithTheNextRelease() {
        SharedPrefUtils.setTagsBatching(true, app);
        SharedPrefUtils.setImpressionsBatching(true, app);
        go();
        cm.hitTag("a");
        cm.hitImpression("x");
        // The server answers 401 to an id it does not know, and the SDK registers again. (Not an
        // unreachable server: the client's retry sleeps advance Robolectric's clock and can fire
        // TagBundleTask's 30 s fallback too.)
        SharedPrefUtils.setServerDeviceId(app, "999");
        cm.releaseTags();
        cm.releaseImpressions();
        // Both locks are already set when the release calls return, so the two refused bundles are
        // still in flight here.
        assertTrue(BundleMemory.tLock && BundleMemory.iLock);
        await(() -> !BundleMemory.tLock && !BundleMemory.iLock);
        // a and x were stored again after the refusal. b joins the held tags, and this release
        // sends them all to device 2, the id the new registration got.
        cm.hitTag("b");
        cm.releaseTags();
        cm.releaseImpressions();
        await(() -> server.device("2") != null && server.device("2").tags.size() == 2
                && server.device("2").impressions.size() == 1);
        assertNotNull(find(server.device("2").tags, "tag", "a"));
        assertEquals("x", server.device("2").impressions.get(0).get("impression"));
        assertTrue(server.device("1").tags.isEmpty());
    }

    @Test
    public void eventsReachTheServerAndTheTiedMessageIsShown() {
        PushServer.Device d = go();
        HashMap<String, String> value = new HashMap<>();
        value.put("item", "shoe");
        cm.hitEventMap("view", "Viewed", value);
        cm.hitEvent("purchase", "Bought", "9.99");
        await(() -> d.events.size() == 2);
        assertEquals("9.99", find(d.events, "type", "purchase").get("value"));
        assertEquals("Viewed", find(d.events, "type", "view").get("title"));
        assertEquals(value, find(d.events, "type", "view").get("value"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message the server ties to these events is posted as notification 42; a size of 1
        // shows the two events posted it only once.
        await(() -> shadowOf(nm).getNotification(42) != null);
        assertEquals("Thank you", shadowOf(nm).getNotification(42).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void actionsDeliveriesAndRedeemsReachTheServer() throws Exception {
        SharedPrefUtils.setLogsEnabled(true, app);
        PushServer.Device d = go();
        // A string button goes out as button and an int as click, which the server reads back as a
        // Long. The six-argument form with close 1 sends only action_id and close.
        cm.hitAction(app, "40", "1");
        cm.hitAction(app, "41", 1);
        cm.hitAction(app, "42", null, null, 1, null);
        cm.actionDelivered(app, "43", new JSONObject().put("inbox", "1"));
        cm.actionRedeem(app, "r1");
        cm.actionRedeem(app, "r1");
        // The second redeem of r1 is logged as already redeemed, so two Action log lines mean both
        // answers were handled.
        await(() -> d.actions.size() == 3 && d.deliveries.size() == 1 && logs("Action").size() == 2);
        // Only the custom endpoint reaches the server now.
        SharedPrefUtils.setServerUrl("http://127.0.0.1:1/", app);
        SharedPrefUtils.setPushdeliveryReceiptsCustomEndpoint(server.getBaseUrl() + "receipts/action/delivered", app);
        cm.actionDeliveredCustomEndpoint(app, "44", "c7");
        await(() -> d.deliveries.size() == 2);
        assertEquals("1", find(d.actions, "action_id", "40").get("button"));
        assertEquals(1L, find(d.actions, "action_id", "41").get("click"));
        assertEquals(Map.of("action_id", "42", "close", 1L), find(d.actions, "action_id", "42"));
        assertEquals(Collections.singletonMap("inbox", "1"), find(d.deliveries, "action_id", "43").get("message_context"));
        assertEquals("c7", find(d.deliveries, "action_id", "44").get("campaign_id"));
        assertEquals(Collections.singleton("r1"), d.redeemed);
        assertTrue(logs("Action").containsAll(List.of("Action redeemed", "Action not redeemed: already redeemed")));
    }

    /**
     * Builds a fresh list on each call from the RedeemResponseHandler log tag, in log order, so
     * repeated polling sees new lines.
     */
    private static List<String> logs(String prefix) {
        List<String> found = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RedeemResponseHandler")) {
            if (item.msg.startsWith(prefix)) found.add(item.msg);
        }
        return found;
    }
}
