package ie.nordavex.extremepush.config;

/**
 * Connection defaults used when the app has set nothing else.
 */
public class ConnectionConfig {

    /** How long a fetched inbox stays fresh, in seconds. */
    public static final long INBOX_INVALIDATION_INTERVAL_SECONDS = 60 * 60;
}
