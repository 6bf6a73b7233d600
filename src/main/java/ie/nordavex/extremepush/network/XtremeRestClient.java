/*
 * Each public method chooses a URL through url, which prefers a matching container endpoint over
 * the stored server URL. It then passes its name/value pairs to post, which builds the body with
 * RequestBuilder.build, adding appkey and the stored device id, and sends it asynchronously on one
 * shared AsyncHttpClient. Container endpoints apply only once init has been called with them;
 * before that, every call built with url goes to the server URL. The caller's handler gets the
 * answer.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.network.security.XPushSocketFactory;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.SavedConfiguration;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogErrorMessage;
import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * The SDK's REST calls. Each posts a JSON body built by RequestBuilder to the server URL plus the
 * call's path, and the answer goes to the given handler.
 */
public class XtremeRestClient {

    private static final String TAG = "XtremeRestClient";

    /**
     * A single client serves every call. post replaces its SSL socket factory before each https
     * request.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Raw set: url reads each element only as text, through String.valueOf.
     */
    private static Set containerEndpoints;

    /**
     * endpoints (may be null) are full URLs of the app's own container: a call whose path one of
     * them ends with goes there instead of to the server URL.
     */
    public static void init(Set endpoints) {
        // The reference is kept, not copied, so url sees later changes to the passed set; null
        // turns the lookup off.
        containerEndpoints = endpoints;
    }

    /**
     * Sends, under "device", the values saveDefaultValues seeds as the baseline, so the server
     * holds what device updates then count as reported (at the first registration and again
     * after a 401).
     */
    public static void registerOnServer(Context context, AsyncHttpResponseHandler handler) {
        // Seeding must come first, because the body below reads the values saveDefaultValues
        // stores. RegisterOnServerHandler later empties only the baseline fields not sent here.
        FingerPrintManager.saveDefaultValues(context);
        // "device_os" is sent twice: at the top level as a fixed "android", and inside "device",
        // which toJson turns into a nested object. The nested "device_id" is the saved Android id.
        // The server's device id is added at the top level by build, and only once one is stored.
        post(context, url(context, "device/register"), handler, "device_os", "android", "device", new Object[]{
                "device_os", SavedConfiguration.getSavedDeviceOS(context),
                "device_id", SavedConfiguration.getSavedAndroidID(context),
                "name", SavedConfiguration.getSavedAndroidName(context),
                "carrier_name", SavedConfiguration.getSavedCarrierName(context),
                "timezone", SavedConfiguration.getSavedTimeZone(context),
                "bundle_version", SavedConfiguration.getSavedVersionName(context),
                "lib_version", SavedConfiguration.getSavedLibraryVersion(context),
                "language", SavedConfiguration.getSavedLanguage(context)});
    }

    public static void hitDeviceUpdate(Context context, AsyncHttpResponseHandler handler, Map<String, String> changes) {
        // changes is a Map, so toJson makes it the nested "device" object; an empty map still
        // sends "device":{}.
        post(context, url(context, "device/update"), handler, "device", changes);
    }

    public static void hitTag(Context context, AsyncHttpResponseHandler handler, String tag) {
        post(context, url(context, "tag/hit"), handler, "tag", tag);
    }

    public static void hitImpression(Context context, AsyncHttpResponseHandler handler, String impression) {
        post(context, url(context, "impression/hit"), handler, "impression", impression);
    }

    public static void hitTagsBundle(Context context, AsyncHttpResponseHandler handler, List<TagItem> tags) {
        // Each TagItem becomes its own object in the "tags" array. For example, one tag gives
        // "tags":[{"tag":name,"value":value,"timestamp":t}].
        post(context, url(context, "tag/batch"), handler, "tags", tags);
    }

    public static void hitImpressionsBundle(Context context, AsyncHttpResponseHandler handler, List<ImpressionItem> impressions) {
        post(context, url(context, "impression/batch"), handler, "impressions", impressions);
    }

    public static void hitEvent(Context context, AsyncHttpResponseHandler handler, String type, String title, String value) {
        // Here value is a string; hitEventMap sends the same "event" shape with value as a nested
        // object built from its map.
        post(context, url(context, "event/hit"), handler, "event", new Object[]{"type", type, "title", title, "value", value});
    }

    public static void hitEventMap(Context context, AsyncHttpResponseHandler handler, String type, String title, Map<String, String> value) {
        post(context, url(context, "event/hit"), handler, "event", new Object[]{"type", type, "title", title, "value", value});
    }

    public static void hitAction(Context context, AsyncHttpResponseHandler handler, String actionId, String button,
                                 Integer click, Integer close, JSONObject messageContext) {
        // A null click, close or messageContext leaves that name out of the body, since build
        // drops null values.
        post(context, url(context, "action/hit"), handler, "action_id", actionId, "button", button,
                "click", click, "close", close, "message_context", messageContext);
    }

    public static void actionDelivered(Context context, AsyncHttpResponseHandler handler, String actionId, JSONObject messageContext) {
        post(context, url(context, "action/delivered"), handler, "action_id", actionId, "message_context", messageContext);
    }

    /**
     * Goes to the app's delivery-receipts endpoint, a full URL, rather than to the server.
     */
    public static void actionDeliveredCustomEndpoint(Context context, AsyncHttpResponseHandler handler, String actionId, String campaignId) {
        // Skips url, so container endpoints are not consulted and the stored receipts URL is used
        // as it is. post still applies the pinned factory when it is https.
        post(context, SharedPrefUtils.getPushDeliveryReceiptsCustomEndpoint(context), handler,
                "action_id", actionId, "campaign_id", campaignId);
    }

    public static void actionRedeem(Context context, AsyncHttpResponseHandler handler, String actionId) {
        post(context, url(context, "action/redeem"), handler, "action_id", actionId);
    }

    public static void deleteInboxMessage(Context context, AsyncHttpResponseHandler handler, String actionId) {
        post(context, url(context, "inbox/delete"), handler, "action_id", actionId);
    }

    public static void getInbox(Context context, AsyncHttpResponseHandler handler) {
        // With no extra pairs, the body holds only appkey and, once stored, device_id.
        post(context, url(context, "inbox/get"), handler);
    }

    public static void getInboxBadge(Context context, AsyncHttpResponseHandler handler) {
        post(context, url(context, "inbox/badge"), handler);
    }

    public static void getInboxList(Context context, AsyncHttpResponseHandler handler, int offset, int limit) {
        // offset and limit go into the body as JSON numbers here, but as strings in hitPushList,
        // which takes them as String.
        post(context, url(context, "inbox/list"), handler, "offset", offset, "limit", limit);
    }

    public static void hitPushList(Context context, AsyncHttpResponseHandler handler, String offset, String limit, String read) {
        post(context, url(context, "push/list"), handler, "offset", offset, "limit", limit, "read", read);
    }

    public static void locationHit(Context context, AsyncHttpResponseHandler handler, String locationId, Location location) {
        // The coordinates are read before post runs, so location must not be null; a null Location
        // throws in the caller, outside post's try.
        post(context, url(context, "location/hit"), handler, "location_id", locationId,
                "latitude", location.getLatitude(), "longitude", location.getLongitude());
    }

    public static void locationExit(Context context, AsyncHttpResponseHandler handler, String locationId, Location location) {
        post(context, url(context, "location/exit"), handler, "location_id", locationId,
                "latitude", location.getLatitude(), "longitude", location.getLongitude());
    }

    public static void beaconHit(Context context, AsyncHttpResponseHandler handler, BeaconData beacon, long timestamp) {
        // The timestamp is passed in rather than read now, so a report queued again after a 401
        // keeps the time it was first made.
        post(context, url(context, "beacon/hit"), handler, "beacon", beacon, "timestamp", timestamp);
    }

    public static void beaconExit(Context context, AsyncHttpResponseHandler handler, BeaconData beacon, long timestamp) {
        post(context, url(context, "beacon/exit"), handler, "beacon", beacon, "timestamp", timestamp);
    }

    public static void locationCheck(Context context, AsyncHttpResponseHandler handler, Location location) {
        // A LocationsResponseHandler given as the handler reads this answer into geofences.
        post(context, url(context, "location/check"), handler,
                "latitude", location.getLatitude(), "longitude", location.getLongitude());
    }

    public static void hitDevStatistics(Context context, AsyncHttpResponseHandler handler, Map<Long, String> packet) {
        // toJson turns each Long key into its text with String.valueOf; for example, key 42L
        // becomes "42".
        post(context, url(context, "device/statistics"), handler, "statistics", packet);
    }

    public static void hitUpdateUser(Context context, AsyncHttpResponseHandler handler, JSONObject user) {
        // toJson keeps a JSONObject value as it is, so user is nested under "user" unchanged.
        post(context, url(context, "user/update"), handler, "user", user);
    }

    public static void importProfile(Context context, AsyncHttpResponseHandler handler, JSONObject profile) {
        post(context, url(context, "user/import"), handler, "profile", profile);
    }

    /**
     * The container endpoint ending with "/" + path, else the stored server URL and the path with
     * one '/' between.
     */
    private static String url(Context context, String path) {
        // Only the whole suffix "/" + path matches. An endpoint ending in "/tag/hit" serves
        // hitTag, while one ending in "/mytag/hit" does not. When several endpoints match, the
        // first in the set's iteration order wins.
        if (containerEndpoints != null) {
            for (Object endpoint : containerEndpoints) {
                if (String.valueOf(endpoint).endsWith("/" + path)) return String.valueOf(endpoint);
            }
        }
        String serverUrl = SharedPrefUtils.getServerUrl(context);
        // For example, a server URL ending in "/api" or in "/api/" both give ".../api/tag/hit" for
        // path "tag/hit", with a single slash between.
        return serverUrl.endsWith("/") ? serverUrl + path : serverUrl + "/" + path;
    }

    /**
     * An https URL is reached through XPushSocketFactory, pinned to the stored public keys. When
     * the body or the pinned factory cannot be made, nothing is sent and the reason is logged.
     */
    private static void post(Context context, String url, AsyncHttpResponseHandler handler, Object... namesAndValues) {
        try {
            // The body is built first, so a failing body stops the call before the client's socket
            // factory is replaced.
            JSONObject body = RequestBuilder.build(context, namesAndValues);
            if (url.startsWith("https")) {
                // An empty key store of the default type: load(null, null) initialises it with no
                // entries, since a KeyStore must be loaded before use. The stored public keys are
                // passed to the factory alongside it.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                // A new factory is set on the shared client for every https call; an http URL
                // leaves the client's last factory in place.
                client.setSSLSocketFactory(new XPushSocketFactory(keyStore, SharedPrefUtils.getPublicKeys(context)));
            }
            // The whole body, appkey and device id included, is logged before it is sent.
            sendLogTextMessage(TAG, url + " " + body);
            // Asynchronous: the handler is called later with the answer.
            // ContentType.APPLICATION_JSON encodes the body as UTF-8.
            client.post(context, url, new StringEntity(body.toString(), ContentType.APPLICATION_JSON), "application/json", handler);
        } catch (Exception e) {
            // Any exception from building the body, the key store, the factory or the entity ends
            // here, so nothing is posted and the handler is never called.
            sendLogErrorMessage(TAG, "Request to " + url + " not sent", e);
        }
    }
}
