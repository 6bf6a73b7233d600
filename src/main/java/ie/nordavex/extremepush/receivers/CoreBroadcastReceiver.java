/*
 * Handles the delete intent attached to a notification. It reads the Message serialized under the
 * same extra key that OnclickPushActivity uses. For that message id it removes the saved carousel
 * images and the saved index, then tells ConnectionManager that the notification was closed.
 */
package ie.nordavex.extremepush.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.UrlUtils;

/**
 * Hears a notification being dismissed: drops the message's carousel cache and reports the close.
 */
public class CoreBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "CoreBroadcastReceiver";
    private static final String EXTRAS_PUSH_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or none, returns here without touching the cache.
        if (!UrlUtils.deleteIntentAction.equals(intent.getAction())) {
            return;
        }
        Message message = (Message) intent.getSerializableExtra(EXTRAS_PUSH_MESSAGE);
        if (message == null) {
            return;
        }
        LogEventsUtils.sendLogTextMessage(TAG, "Notification " + message.id + " dismissed");
        UrlUtils.removeImagesFromFile(context, message);
        UrlUtils.currentIndexes.remove(message.id);
        ConnectionManager.getInstance().hitAction(context.getApplicationContext(), message.id, null, null, 1, null);
    }
}
