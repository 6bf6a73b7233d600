package ie.nordavex.extremepush.beacons;

import java.io.Serializable;

/**
 * An iBeacon as reported to the server on a hit or an exit: its proximity uuid, major and minor.
 */
public class BeaconData implements Serializable {
    public final String uuid;
    /**
     * iBeacon major and minor are unsigned 16-bit, 0 to 65535, which int holds without sign
     * trouble.
     */
    public final int major;
    public final int minor;

    public BeaconData(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }
}
