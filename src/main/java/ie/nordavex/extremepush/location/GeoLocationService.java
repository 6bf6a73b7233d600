package ie.nordavex.extremepush.location;

import android.app.IntentService;
import android.content.Intent;

/**
 * Receives the location intents below API 26, where they are delivered to a service, and handles
 * them as GeoLocationBroadcastReceiver does.
 */
public class GeoLocationService extends IntentService {

    private static final String TAG = "GeoLocationService";

    public GeoLocationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, and such intents are skipped.
        if (intent != null) {
            // The service is itself a Context; handleIntent switches to the application context.
            GeoLocationBroadcastReceiver.handleIntent(this, intent);
        }
    }
}
