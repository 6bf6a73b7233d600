package ie.nordavex.extremepush.network;

import android.content.Context;

import com.google.android.gms.location.Geofence;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's JSON answers into the SDK's models.
 */
public class ResponseParser {

    private static final String TAG = "ResponseParser";

    /**
     * Reads a message object as the server sends it. Every data value is kept as its JSON text,
     * so an array (for example carouselImages) stays readable with new JSONArray(...).
     */
    public static Message parseMessage(JSONObject json) {
        Message message = new Message();
        // With null as the fallback, a missing field stays null rather than becoming "".
        message.id = json.optString("id", null);
        message.title = json.optString("title", null);
        message.text = json.optString("text", null);
        message.icon = json.optString("icon", null);
        message.picture = json.optString("picture", null);
        message.sound = json.optString("sound", null);
        message.url = json.optString("url", null);
        message.urlInWebView = json.optBoolean("url_webview", false);
        message.deeplink = json.optString("deeplink", null);
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // String.valueOf keeps JSON text. For example, ["a.png","b.png"] stays
                // "[\"a.png\",\"b.png\"]", the number 3 becomes "3" and a JSON null becomes
                // "null".
                message.data.put(key, String.valueOf(data.opt(key)));
            }
        }
        JSONArray actions = json.optJSONArray("actions");
        // A missing "actions" array leaves message.actions as it was.
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject item = actions.optJSONObject(i);
            MessageAction action = new MessageAction();
            action.id = item.optString("id", null);
            action.title = item.optString("title", null);
            action.url = item.optString("url", null);
            action.deeplink = item.optString("deeplink", null);
            message.actions.add(action);
        }
        return message;
    }

    /**
     * Reads a location check answer, {"locations":[{"id","latitude","longitude","radius"}]}, into
     * geofences watched for enter and exit. A location without a radius gets
     * SharedPrefUtils.getLocationDistance. An answer that is not JSON gives an empty list.
     */
    public static List<Geofence> parseLocations(String json, Context context) {
        List<Geofence> geofences = new ArrayList<>();
        try {
            JSONArray locations = new JSONObject(json).optJSONArray("locations");
            for (int i = 0; locations != null && i < locations.length(); i++) {
                // getJSONObject, getString and getDouble throw on a malformed entry. The catch
                // then ends the loop, but geofences built before it are kept. For example, if the
                // third entry has no "id", two geofences are returned.
                JSONObject location = locations.getJSONObject(i);
                geofences.add(new Geofence.Builder()
                        .setRequestId(location.getString("id"))
                        .setCircularRegion(location.getDouble("latitude"), location.getDouble("longitude"),
                                (float) location.optDouble("radius", SharedPrefUtils.getLocationDistance(context)))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Locations not parsed", e);
        }
        return geofences;
    }
}
