// Stand-in for Google's FCM client (com.google.firebase.messaging), which cannot run here: the
// real one needs Google's servers and an app's merged manifest. It issues a token once per app
// install and logs upstream messages instead of sending them.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Token and upstream messaging for the default FirebaseApp.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";

    /** The stand-in's own preference file inside the app's data, so the token lives as long as the install. */
    private static final String PREF_NAME = "firebase_messaging_stand_in";

    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** The messaging of the default FirebaseApp, which must be initialised first. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    /**
     * A completed task with this install's token: issued on the first call and kept in the app's
     * preferences, so later calls return the same one.
     */
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    /** Logs the upstream message; there is no FCM server to send it to. */
    public void send(RemoteMessage message) {
        Log.i(TAG, "Upstream message " + message.getMessageId() + " to " + message.getTo() + ": " + message.getData());
    }
}
