// Stand-in for Google's FCM client (com.google.firebase), which cannot run here: the real one
// needs Google's servers and an app's merged manifest. It keeps only the application context
// for FirebaseMessaging.
package com.google.firebase;

import android.content.Context;

/**
 * The default app: holds the application context it was initialised with.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Initialises the default app with the application context and returns it. A process has one
     * application context; a different one (a new Robolectric test) replaces the kept app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
        }
        return defaultApp;
    }

    /** The default app; throws when initializeApp has not been called, as the real client does. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized; call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
