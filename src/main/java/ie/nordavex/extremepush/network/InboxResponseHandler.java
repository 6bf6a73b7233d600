package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the inbox page the server sent: its html and the url it belongs to.
 */
public class InboxResponseHandler extends LogResponseHandler {

    private static final String TAG = "InboxResponseHandler";

    private final Context context;

    public InboxResponseHandler(Context context) {
        super(TAG, "Inbox request failed:");
        this.context = context;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // html is required and url is optional: a missing html throws before anything is stored,
        // and a missing url stores "".
        SharedPrefUtils.setInboxHtml(answer.getString("html"), context);
        SharedPrefUtils.setInboxUrl(answer.optString("url"), context);
    }
}
