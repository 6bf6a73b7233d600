/*
 * Lets LogResponseHandler log and parse a successful push list answer, then saves its "messages"
 * array as the latest notifications.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the pushed messages the server listed as the latest notifications.
 */
public class PushListResponseHandler extends LogResponseHandler {

    private static final String TAG = "PushListResponseHandler";

    private final Context context;

    public PushListResponseHandler(Context context) {
        super(TAG, "Push list request failed:");
        this.context = context;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // getJSONArray throws when "messages" is missing or not an array. LogResponseHandler
        // catches that JSONException and logs the answer as unexpected, so nothing is stored.
        SharedPrefUtils.setLatestNotifications(answer.getJSONArray("messages"), context);
    }
}
