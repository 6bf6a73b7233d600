/*
 * Posts push messages as notifications, taps them or their buttons through OnclickPushActivity,
 * and checks what opens and what the test server records. Other tests cover notification intents
 * built from the shared request code counter, the inbox screen's stored and refreshed HTML, and
 * the button of the message the server sends for a purchase event.
 */
package ie.nordavex.extremepush.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import ie.nordavex.extremepush.SdkTestSupport;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends SdkTestSupport {

    Notification posted(int id) {
        // Null when no notification with that id is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Posts the message and taps its notification (button -1) or one of its buttons. */
    Intent tap(String json, int button) throws Exception {
        // org.json parses the message JSON leniently, so single quotes work; the message id also
        // gives the notification id.
        UrlUtils.generateNotification(app, ResponseParser.parseMessage(new JSONObject(json)), null);
        Notification n = posted(new JSONObject(json).getInt("id"));
        Intent intent = shadowOf(button < 0 ? n.contentIntent : n.actions[button].actionIntent).getSavedIntent();
        // Runs the tap's intent through the click handler and returns the activity it starts, or
        // null when it starts none.
        Robolectric.buildActivity(OnclickPushActivity.class, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    static Map<String, Object> action(PushServer.Device device, String id) {
        for (Map<String, Object> action : device.actions) if (id.equals(action.get("action_id"))) return action;
        return null;
    }

    static WebView webView(ActivityController<?> screen) {
        // Takes the first child of the content view as the screen's WebView.
        return (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aTapIsReportedAndOpensTheDeeplinkWebViewOrBrowser() throws Exception {
        PushServer.Device device = startRegistered();
        // Deeplinks start no activity; the last two entries of heard hold the two deeplinks.
        assertNull(tap("{id:'51',text:'x',deeplink:'app://d'}", -1));
        assertNull(tap("{id:'52',text:'x',deeplink:'app://d',actions:[{id:'5',title:'B',deeplink:'app://b'}]}", 0));
        assertEquals("[deeplink=app://d, deeplink=app://b]", heard.subList(heard.size() - 2, heard.size()).toString());
        // Tapping a button removes its notification.
        assertNull(posted(52));
        await(() -> device.actions.size() == 2);
        // A notification tap is reported as click 1, and a button tap by the button's id.
        assertEquals(1L, action(device, "51").get("click"));
        assertEquals("5", action(device, "52").get("button"));

        // url_webview opens the url in WebViewActivity; without it the url goes to a VIEW intent.
        Intent web = tap("{id:'53',text:'x',url:'http://127.0.0.1:1/page',url_webview:true}", -1);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, web).setup();
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView(page)).getLastLoadedUrl());
        Intent browser = tap("{id:'54',text:'x',url:'http://127.0.0.1:1/page'}", -1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:1/page", browser.getDataString());
    }

    @Test
    public void twoMessagesWhoseRequestCodesMeetEachOpenTheirOwn() throws Exception {
        // Resetting the shared counter makes the two notifications' pending intents start from a
        // known value. The check is that notification 60 opens message 60, not the extras of 61
        // posted just before it.
        UrlUtils.uniquePendingId = 0;
        UrlUtils.generateNotification(app, ResponseParser.parseMessage(new JSONObject("{id:'61',text:'x'}")), null);
        UrlUtils.generateNotification(app, ResponseParser.parseMessage(new JSONObject("{id:'60',text:'y'}")), null);
        Intent opened = shadowOf(posted(60).contentIntent).getSavedIntent();
        assertEquals("60", ((Message) opened.getSerializableExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")).id);
    }

    @Test
    public void inboxShowsTheStoredHtmlAndFetchesItAgainWhenDue() {
        startRegistered();
        SharedPrefUtils.setInboxHtml("<p>old</p>", app);
        // A negative invalidation interval makes the stored HTML due at once, so opening the inbox
        // shows it and also fetches it again.
        SharedPrefUtils.setInboxInvalidationInterval(-1, app);
        ActivityController<InboxActivity> inbox = Robolectric.buildActivity(InboxActivity.class).setup();
        assertEquals("<p>old</p>", shadowOf(webView(inbox)).getLastLoadDataWithBaseURL().data);
        await(() -> SharedPrefUtils.getInboxHtml(app).contains("<li id=\"41\" class=\"unread\">Spring sale"));
        // Pausing and resuming reloads the view with the fetched HTML, based at the stored inbox
        // URL.
        inbox.pause().resume();
        assertEquals(SharedPrefUtils.getInboxHtml(app), shadowOf(webView(inbox)).getLastLoadDataWithBaseURL().data);
        assertEquals(server.getBaseUrl() + "inbox/", shadowOf(webView(inbox)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void anEventsMessageIsShownAndItsButtonReachesTheServer() throws Exception {
        PushServer.Device device = startRegistered();
        ConnectionManager.getInstance().hitEvent("purchase", "Bought", "9.99");
        await(() -> posted(42) != null);
        Notification n = posted(42);
        assertEquals("Thank you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("View order", n.actions[0].title);
        // Tapping the first button marks message 42 read on the server and reports its button as
        // 1.
        Robolectric.buildActivity(OnclickPushActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup();
        await(() -> device.read.contains("42"));
        assertEquals("1", action(device, "42").get("button"));
    }
}
