package ie.nordavex.extremepush.util;

/**
 * Statistics monitoring: a lock keeps one statistics packet in flight at a time.
 */
public class MonitoringUtils {

    private static final String TAG = "MonitoringUtils";

    /** True while a statistics packet is being sent. */
    private static volatile boolean statisticsLock = false;

    /** Releases the statistics lock when a packet cannot be sent, so the next one may go. */
    public static void forceReleaseLock() {
        // The field is volatile, so the thread sending statistics sees this release without
        // further locking.
        statisticsLock = false;
        LogEventsUtils.sendLogTextMessage(TAG, "Statistics lock released");
    }
}
