package ie.nordavex.extremepush.google;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * Sends location and beacon reports as FCM upstream messages to the app's sender.
 */
public class FCMSender {

    private static final String TAG = "FCMSender";

    private static final String FCM_SERVER = "@fcm.googleapis.com";

    /**
     * Sends each top-level value of the JSON, as text, in the data of an upstream message with a
     * new message id.
     */
    public void sendUpstream(Context context, JSONObject json) {
        Map<String, String> data = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // FCM data holds only strings, so nested objects and arrays are sent as their JSON
            // text.
            data.put(key, json.optString(key));
        }

        // A fresh random id for each message, so no two upstream messages share one.
        String messageId = UUID.randomUUID().toString();
        // The default FirebaseApp is initialized before FirebaseMessaging.getInstance(), which
        // needs it.
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(SharedPrefUtils.getSenderId(context) + FCM_SERVER)
                .setMessageId(messageId)
                .setData(data)
                .build());
        sendLogTextMessage(TAG, "Upstream message sent: " + messageId);
    }
}
