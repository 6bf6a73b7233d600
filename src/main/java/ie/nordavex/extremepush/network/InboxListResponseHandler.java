/*
 * Saves the inbox list from a successful answer into preferences, where the app can read it back
 * later.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the inbox messages the server sent, as the text of their JSON array.
 */
public class InboxListResponseHandler extends LogResponseHandler {

    private static final String TAG = "InboxListResponseHandler";

    private final Context context;

    public InboxListResponseHandler(Context context) {
        super(TAG, "Inbox list request failed:");
        this.context = context;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // getJSONArray throws when "messages" is missing or is not an array, and then nothing is
        // stored.
        SharedPrefUtils.setInboxMessages(answer.getJSONArray("messages").toString(), context);
    }
}
