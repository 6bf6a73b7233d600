package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies sent to the push server, and the FCM upstream messages used instead of
 * REST for location and beacon reports when the XMPP settings are on.
 */
public class RequestBuilder {

    /**
     * A body holding "appkey", "device_id" and the given name/value pairs. The device id is left
     * out while none is stored, which is the case at registration. A null value leaves its name
     * out (JSONObject.put removes it). Values are turned into JSON by toJson.
     */
    static JSONObject build(Context context, Object... namesAndValues) throws JSONException {
        // namesAndValues is an Object[], so toJson always gives a JSONObject here. No pairs gives
        // a body of only appkey and device_id.
        JSONObject body = (JSONObject) toJson(namesAndValues);
        String deviceId = SharedPrefUtils.getServerDeviceId(context);
        // appkey and device_id are put after the pairs, so a pair with either name is overwritten.
        body.put("appkey", SharedPrefUtils.getAppKey(context));
        // At registration the stored id is "", so the body has no top-level "device_id". Any
        // "device_id" inside "device" is a separate field.
        body.put("device_id", deviceId.isEmpty() ? null : deviceId);
        return body;
    }

    public static JSONObject buildJsonEntityForGCMLocationHit(Context context, String locationId, Location location) throws JSONException {
        return buildLocation(context, "locationHit", locationId, location);
    }

    public static JSONObject buildJsonEntityForGCMLocationExit(Context context, String locationId, Location location) throws JSONException {
        return buildLocation(context, "locationExit", locationId, location);
    }

    public static JSONObject buildJsonEntityForGCMBeaconHit(Context context, BeaconData beacon) throws JSONException {
        // The beacon becomes {"uuid","major","minor"}. Unlike XtremeRestClient.beaconHit, no
        // timestamp is added.
        return build(context, "type", "iBeaconHit", "beacon", beacon);
    }

    public static JSONObject buildJsonEntityForGCMBeaconExit(Context context, BeaconData beacon) throws JSONException {
        return build(context, "type", "iBeaconExit", "beacon", beacon);
    }

    private static JSONObject buildLocation(Context context, String type, String locationId, Location location) throws JSONException {
        return build(context, "type", type, "location_id", locationId,
                "latitude", location.getLatitude(), "longitude", location.getLongitude());
    }

    /**
     * An Object[] of name/value pairs or a Map becomes an object, a List an array, and tags,
     * impressions and beacons their objects; anything else (strings, numbers, JSONObjects) is
     * kept as it is.
     */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Object[]) {
            Object[] pairs = (Object[]) value;
            JSONObject json = new JSONObject();
            // Pairs must come as name then value, with a String name. An odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                // A name given twice keeps its last value, because put replaces.
                json.put((String) pairs[i], toJson(pairs[i + 1]));
            }
            return json;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings. For example, a Map<Long, String> key 42L is sent as "42".
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        if (value instanceof TagItem) {
            TagItem tag = (TagItem) value;
            return toJson(new Object[]{"tag", tag.name, "value", tag.value, "timestamp", tag.timestamp});
        }
        if (value instanceof ImpressionItem) {
            ImpressionItem impression = (ImpressionItem) value;
            return toJson(new Object[]{"impression", impression.name, "value", impression.value, "timestamp", impression.timestamp});
        }
        if (value instanceof BeaconData) {
            BeaconData beacon = (BeaconData) value;
            return toJson(new Object[]{"uuid", beacon.uuid, "major", beacon.major, "minor", beacon.minor});
        }
        // A null value returns null, so the caller's put leaves that name out. This is how a null
        // click or close in hitAction is dropped.
        return value;
    }
}
