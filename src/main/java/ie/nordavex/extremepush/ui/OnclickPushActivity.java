/*
 * Receives the serialized Message and, for a button tap, that button's id. handleClick reports the
 * tap through ConnectionManager, then opens one target in a fixed order: the url (in the SDK's
 * WebView or the browser, as urlInWebView says), else the deeplink, else the main activity.
 * finish() runs in every case.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

/**
 * Started by a tap on a notification or one of its buttons: reports the action, opens the url,
 * deeplink or the app's main activity, and finishes.
 */
public class OnclickPushActivity extends Activity {

    private static final String TAG = "OnclickPushActivity";
    private static final String EXTRAS_PUSH_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    private static final String EXTRAS_PUSH_CLICKED = "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Message message = (Message) getIntent().getSerializableExtra(EXTRAS_PUSH_MESSAGE);
        // Without a message nothing is reported or opened; the activity only finishes.
        if (message != null) {
            handleClick(message, getIntent().getStringExtra(EXTRAS_PUSH_CLICKED));
        }
        finish();
    }

    /**
     * A button's url or deeplink, when it has one, is opened instead of the message's own.
     */
    private void handleClick(Message message, String actionId) {
        Context appContext = getApplicationContext();
        String url = message.url;
        String deeplink = message.deeplink;
        if (actionId != null) {
            LogEventsUtils.sendLogTextMessage(TAG, "Button " + actionId + " of message " + message.id + " clicked");
            ConnectionManager.getInstance().hitAction(appContext, message.id, actionId);
            // Auto-cancel covers only a tap on the notification itself.
            NotificationManagerCompat.from(this).cancel(Integer.parseInt(message.id));
            // A matching action with a url or deeplink replaces both values, nulls included. A
            // message with url A and deeplink D, whose button has only deeplink E, ends with url
            // null and deeplink E, so E opens. With several matches the last one wins.
            for (MessageAction action : message.actions) {
                if (actionId.equals(action.id) && (action.url != null || action.deeplink != null)) {
                    url = action.url;
                    deeplink = action.deeplink;
                }
            }
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Message " + message.id + " clicked");
            ConnectionManager.getInstance().hitAction(appContext, message.id, 1);
        }

        // TextUtils.isEmpty treats null and "" alike, so an empty url falls through to the
        // deeplink.
        if (!TextUtils.isEmpty(url)) {
            if (message.urlInWebView) {
                UrlUtils.openUrlInWebView(this, url);
            } else {
                UrlUtils.openUrlInBrowser(this, url);
            }
        } else if (!TextUtils.isEmpty(deeplink)) {
            UrlUtils.openUrlAsDeepLink(this, deeplink);
        } else {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        String mainActivity = SharedPrefUtils.getMainActivityName(this);
        // A main activity name stored in preferences wins over the package's launch intent, which
        // can be null.
        Intent intent = mainActivity != null
                ? new Intent().setClassName(this, mainActivity)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "No main activity to open");
            return;
        }
        // An instance already in the task is brought up, the activities above it are closed, and
        // it gets this intent in onNewIntent instead of a new instance being made.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
