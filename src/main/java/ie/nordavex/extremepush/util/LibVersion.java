/*
 * Holds the library version string that FingerPrintManager compares with its saved copy to report
 * lib_version changes.
 */
package ie.nordavex.extremepush.util;

public class LibVersion {
    public static final String VER = "a-19082022";

}
