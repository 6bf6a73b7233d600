package ie.nordavex.extremepush.network;

/**
 * One lock per bundle kind: set while a batched bundle is in flight, so only one tags bundle and one
 * impressions bundle are sent at a time. ConnectionManager's bundle tasks clear them when the answer
 * (or, for tags, the 30 s fallback) comes.
 */
public class BundleMemory {

    /**
     * volatile, so a clear made on a response thread is seen by the thread that next takes the
     * lock.
     */
    public static volatile boolean tLock;

    public static volatile boolean iLock;
}
