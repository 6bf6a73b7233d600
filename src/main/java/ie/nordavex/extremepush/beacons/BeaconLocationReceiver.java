package ie.nordavex.extremepush.beacons;

import android.content.Context;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Entry point for the SDK's beacon jobs. This SDK has no beacon scanner, so there is never a
 * beacon job to schedule or to keep; beacon hits and exits reach the server through
 * ConnectionManager.hitBeacon and exitBeacon only.
 */
public class BeaconLocationReceiver {

    private static final String TAG = "BeaconLocationReceiver";

    private static BeaconLocationReceiver mInstance;

    private BeaconLocationReceiver() {
    }

    /**
     * Created on the first call.
     */
    public static BeaconLocationReceiver getInstance() {
        if (mInstance == null) {
            mInstance = new BeaconLocationReceiver();
        }
        return mInstance;
    }

    /**
     * Called while beacons are not enabled (API 26 and above): no beacon job runs, which is
     * logged.
     */
    public void initJobs(Context context) {
        // Only logs; the context is not used and nothing is scheduled.
        LogEventsUtils.sendLogTextMessage(TAG, "Beacons not enabled, no beacon jobs scheduled");
    }
}
