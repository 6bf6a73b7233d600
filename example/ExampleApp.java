/*
 * Drives the SDK end to end under Robolectric: it starts a PushServer and starts PushConnector
 * against its URL. It then waits in turn for the device id, for the tag to reach the server, for a
 * posted notification and for the stored inbox. Each wait pumps the main looper through waitFor,
 * so work queued there runs inside the test. The order matters, because the device id must be
 * known before server.device can look up the device.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * The host app's part: starts the SDK against the stand-in push server, sends a tag and a
 * "purchase" event, shows the notification the event brought and opens the inbox.
 * Run with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushServer server = PushServer.start(0);
        // A holder that both the listener and the waitFor lambdas can reach, since a local
        // captured by a lambda must be effectively final.
        AtomicReference<String> deviceId = new AtomicReference<>();
        try {
            // The app's one start call; the listener hears the device's credentials.
            PushConnector.start(app, "example-app-key", server.getBaseUrl(), new PushConnector.Listener() {
                public void credentialUpdated(String name, String value) {
                    System.out.println("Listener heard " + name + " = " + value);
                    // Only the device id is kept; other credential names are just printed.
                    if (name.equals("XPushDeviceID")) deviceId.set(value);
                }

                // Deeplinks are ignored here; because the listener is non-null, PushConnector does
                // not fall back to opening a browser.
                public void handleDeeplink(String url) {
                }
            });
            // Later steps look the device up by this id, so nothing may run before it arrives.
            waitFor(() -> deviceId.get() != null);
            System.out.println("Device id issued by the server: " + SharedPrefUtils.getServerDeviceId(app));

            ConnectionManager sdk = ConnectionManager.getInstance();
            sdk.hitTag("opened_shop");
            // The server's record of this device is looked up once; its tags list is then read
            // again on each waitFor loop.
            PushServer.Device device = server.device(deviceId.get());
            waitFor(() -> !device.tags.isEmpty());
            // The first tag the server recorded, read by its "tag" key.
            System.out.println("Tag the server received: " + device.tags.get(0).get("tag"));

            sdk.hitEvent("purchase", "Checkout", "19.99");
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits until at least one notification has been posted, whatever its source.
            waitFor(() -> notifications.getActiveNotifications().length > 0);
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification n = posted.getNotification(); // as the user sees it
                // getCharSequence gives null for a missing title or text, which prints as "null".
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }

            // The answer is stored in preferences by InboxListResponseHandler, so the test polls
            // the stored text instead of a return value.
            sdk.getInboxList(app, 0, 20);
            waitFor(() -> !SharedPrefUtils.getInboxMessages(app).isEmpty());
            // Parsing malformed text throws JSONException, which fails the test because run
            // declares throws Exception.
            JSONArray inbox = new JSONArray(SharedPrefUtils.getInboxMessages(app));
            System.out.println("Inbox (" + inbox.length() + " messages):");
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject m = inbox.getJSONObject(i);
                // A message lacking title, text or read throws JSONException here.
                System.out.println("  " + m.getString("title") + " - " + m.getString("text") + (m.getBoolean("read") ? "" : " (unread)"));
            }
        } finally {
            // Runs even when a wait timed out, so the server is always stopped.
            server.stop();
        }
    }

    /** Runs the app's main looper, as Android would, until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs every task queued on the main looper; the sleep then gives other threads time
            // to make progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last pass, so tasks queued just before the condition became true still run before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
