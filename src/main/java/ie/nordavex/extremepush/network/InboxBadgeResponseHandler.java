package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the inbox badge (unread count) the server sent with a badge request or a deletion. The
 * activity that asked is not needed: screens read the badge from SharedPrefUtils.getInboxBadge.
 */
public class InboxBadgeResponseHandler extends LogResponseHandler {

    private static final String TAG = "InboxBadgeResponseHandler";

    private final Context context;

    /**
     * The activity holder is accepted but not kept.
     */
    public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activityHolder) {
        super(TAG, "Inbox badge request failed:");
        this.context = context;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // A numeric badge is stored as its text, for example 3 as "3"; a missing badge throws and
        // leaves the stored one unchanged.
        SharedPrefUtils.setInboxBadge(answer.getString("badge"), context);
    }
}
