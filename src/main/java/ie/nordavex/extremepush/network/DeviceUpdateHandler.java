package ie.nordavex.extremepush.network;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.FingerPrintManager;

import java.util.Map;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogErrorMessage;
import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * Handles a device update answer: on success the sent fields become the new fingerprint baseline,
 * so the next update sends only later changes. Either way the next queued update may start.
 */
public class DeviceUpdateHandler extends TextHttpResponseHandler {

    private static final String TAG = "DeviceUpdateHandler";

    private final Context context;

    private final Map<String, String> changes;

    public DeviceUpdateHandler(Context context, Map<String, String> changes) {
        this.context = context;
        this.changes = changes;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        sendLogTextMessage(TAG, "Device updated: " + changes.keySet());
        // The baseline moves only on success; after a failure the fields still differ, so they are
        // sent again with the next update.
        FingerPrintManager.saveChangedFields(context, changes);
        releaseUpdateChain();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        sendLogErrorMessage(TAG, "Device update failed (" + statusCode + "): " + responseString, throwable);
        // Failure releases the chain too, otherwise the queued updates would never start.
        releaseUpdateChain();
    }

    /** Lets the next queued device update start; the user update's answer does it too. */
    static void releaseUpdateChain() {
        // The flag is cleared before the queue is processed, so the next queued update is allowed
        // to start.
        ConnectionManager.getInstance().setUpdateOngoing(false);
        ConnectionManager.getInstance().processDUpdateQueue();
    }
}
