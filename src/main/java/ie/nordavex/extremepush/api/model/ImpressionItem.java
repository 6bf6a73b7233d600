package ie.nordavex.extremepush.api.model;

import java.io.Serializable;

/**
 * An impression the app hit, held by a batched strategy until it is sent in a bundle. The timestamp
 * (epoch milliseconds) records when it was hit, not when it is sent.
 */
public class ImpressionItem implements Serializable {
    public final String name;
    /** Null when the impression was hit without a value. */
    public final String value;
    public final long timestamp;

    public ImpressionItem(String name, String value) {
        this.name = name;
        this.value = value;
        // Taken at construction, so a bundle that is taken back after a failure keeps the original
        // hit times.
        this.timestamp = System.currentTimeMillis();
    }
}
