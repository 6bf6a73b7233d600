package ie.nordavex.extremepush.util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers for the device fingerprint.
 */
public class TimeUtils {

    /**
     * The device's current offset from UTC, daylight saving included, as "+01:00" or "-03:30".
     */
    public static String getUtcTimeZone() {
        // Integer division drops any seconds of the offset. For -09:30 the offset is -570 minutes.
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        // The sign is taken first, so a negative half hour gives "-09:30": 570 / 60 = 9 and 570 %
        // 60 = 30, not "-09:-30".
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}
