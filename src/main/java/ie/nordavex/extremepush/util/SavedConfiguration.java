/*
 * Keeps a set of device, app and user values as strings in one private SharedPreferences file
 * named "gcmlib_pref", through static getter and setter pairs that each open the file by name and
 * use a fixed key. The class holds no state of its own. Every getter returns "" when its key is
 * absent, and every setter writes through its own Editor and finishes with apply. setSavedDeviceId
 * is the one setter that does more: it also passes the new ID to the static PushConnector
 * instance, when there is one, before applying the edit. Other code that opens the same file name
 * shares these values.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;

import ie.nordavex.extremepush.PushConnector;

public class SavedConfiguration {

    /**
     * Name of the single preferences file that every accessor opens. Renaming it would leave all
     * values saved earlier in the old file, and every getter would then return the empty default.
     */
    private static final String SHARED_PREF_NAME = "gcmlib_pref";

    /**
     * Each constant is the stored key of one value. The string, not the constant name, is what
     * lives on disk, so changing a string makes its getter return "" for data saved before the
     * change.
     */
    private static final String SHARED_SAVED_ANDROID_NAME = "SHARED_SAVED_ANDROID_NAME";
    private static final String SHARED_SAVED_ANDROID_ID = "SHARED_SAVED_ANDROID_ID";
    private static final String SHARED_SAVED_DEVICE_OS = "SHARED_SAVED_DEVICE_OS";
    private static final String SHARED_SAVED_GEOCODE = "SHARED_SAVED_GEOCODE";
    private static final String SHARED_SAVED_CARRIER_NAME = "SHARED_SAVED_CARRIER_NAME";
    private static final String SHARED_SAVED_TIME_ZONE = "SHARED_SAVED_TIME_ZONE";
    private static final String SHARED_SAVED_VERSION_NAME = "SHARED_SAVED_VERSION_NAME";
    private static final String SHARED_SAVED_LANGUAGE = "SHARED_SAVED_LANGUAGE";
    private static final String SHARED_SAVED_LIBRARY_VERSION = "SHARED_SAVED_LIBRARY_NAME";
    private static final String SHARED_SAVED_TOKEN = "SHARED_SAVED_TOKEN";
    private static final String SHARED_SAVED_ADID = "SHARED_SAVED_ADID";
    private static final String SHARED_SAVED_REFERRER = "SHARED_SAVED_REFERRER";
    private static final String SHARED_SAVED_USERAGENT = "SHARED_SAVED_USERAGENT";
    private static final String SHARED_SAVED_SUBSCRIPTION_STATUS = "SHARED_SAVED_SUBSCRIPTION_STATUS";
    private static final String SHARED_SAVED_EXTERNAL_ID = "SHARED_SAVED_EXTERNAL_ID";
    private static final String SHARED_SAVED_USER_ID = "SHARED_SAVED_USER_ID";
    private static final String SHARED_SAVED_TEMP_ID = "SHARED_SAVED_TEMP_ID";
    private static final String SHARED_SAVED_DEVICE_ID = "SHARED_SAVED_DEVICE_ID";
    private static final String SHARED_SAVED_SENDER_ID = "SHARED_SAVED_SENDER_ID";
    private static final String SHARED_SAVED_RSA_PUBLIC_KEY = "SHARED_SAVED_RSA_PUBLIC_KEY";


    /**
     * Returns "" both when nothing was saved and when an empty string was saved, so callers cannot
     * tell the two apart. The same default applies to every getter here.
     */
    public static String getSavedAndroidName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_ANDROID_NAME, "");
    }

    /**
     * apply updates the in-memory preferences at once, so a following getSavedAndroidName sees the
     * new value. The disk write happens in the background and reports no failure.
     */
    public static void setSavedAndroidName(Context context, String androidName) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Each setter opens its own Editor, so two setters called in a row make two separate apply
        // calls rather than one batched edit.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_ANDROID_NAME, androidName);
        edit.apply();
    }

    public static String getSavedAndroidID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_ANDROID_ID, "");
    }

    /**
     * Passing null for androidID removes the key, because putString with null acts as remove. For
     * example, setSavedAndroidID(ctx, null) followed by getSavedAndroidID(ctx) yields "".
     */
    public static void setSavedAndroidID(Context context, String androidID) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_ANDROID_ID, androidID);
        edit.apply();
    }

    public static String getSavedDeviceOS(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_DEVICE_OS, "");
    }

    /**
     * The value is stored exactly as given, with no trimming or format check. The same holds for
     * every setter in this class.
     */
    public static void setSavedDeviceOS(Context context, String devOS) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_DEVICE_OS, devOS);
        edit.apply();
    }

    public static String getSavedGeocode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_GEOCODE, "");
    }

    /**
     * If called twice, the second value replaces the first. Only the latest geocode is kept.
     */
    public static void setSavedGeocode(Context context, String geocode) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_GEOCODE, geocode);
        edit.apply();
    }

    public static String getSavedCarrierName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_CARRIER_NAME, "");
    }

    public static void setSavedCarrierName(Context context, String carrierName) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_CARRIER_NAME, carrierName);
        edit.apply();
    }

    public static String getSavedTimeZone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_TIME_ZONE, "");
    }

    /**
     * Stores whatever text the caller passes. Nothing here derives the time zone from the device.
     */
    public static void setSavedTimeZone(Context context, String timeZone) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_TIME_ZONE, timeZone);
        edit.apply();
    }

    public static String getSavedVersionName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_VERSION_NAME, "");
    }

    /**
     * Overwrites the stored version name each time it is called. No earlier value is kept for
     * comparison.
     */
    public static void setSavedVersionName(Context context, String version) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_VERSION_NAME, version);
        edit.apply();
    }

    /**
     * The key string stays "SHARED_SAVED_LIBRARY_NAME", so versions already saved are still read.
     */
    public static String getSavedLibraryVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_LIBRARY_VERSION, "");
    }

    public static void setSavedLibraryVersion(Context context, String libraryVersion) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_LIBRARY_VERSION, libraryVersion);
        edit.apply();
    }

    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_LANGUAGE, "");
    }

    public static void setSavedLanguage(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_LANGUAGE, language);
        edit.apply();
    }

    /**
     * Returns "" until setSavedToken has stored a non-null value, so an empty result means no
     * token is stored under this key.
     */
    public static String getSavedToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_TOKEN, "");
    }

    /**
     * Replaces any earlier token in memory immediately through apply. The write to disk finishes
     * later.
     */
    public static void setSavedToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_TOKEN, token);
        edit.apply();
    }

    /**
     * Same pattern as the other getters: the stored ad ID, or "" when absent.
     */
    public static String getSavedAdID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_ADID, "");
    }

    public static void setSavedAdID(Context context, String adId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_ADID, adId);
        edit.apply();
    }

    public static String getSavedReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_REFERRER, "");
    }

    /**
     * Passing null clears the stored referrer, and getSavedReferrer then returns "".
     */
    public static void setSavedReferrer(Context context, String referrer) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_REFERRER, referrer);
        edit.apply();
    }

    public static String getSavedUserAgent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_USERAGENT, "");
    }

    public static void setSavedUserAgent(Context context, String userAgent) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_USERAGENT, userAgent);
        edit.apply();
    }

    /**
     * The status is kept as free text, so any string is stored as is and returned unchanged by
     * getSavedSubscriptionStatus.
     */
    public static void setSavedSubscriptionStatus(Context context, String subscriptionStatus) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_SUBSCRIPTION_STATUS, subscriptionStatus);
        edit.apply();
    }

    public static String getSavedSubscriptionStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_SUBSCRIPTION_STATUS, "");
    }

    /**
     * Writes only the external-ID key. The user-ID and temp-ID keys are left untouched.
     */
    public static void setSavedExternalId(Context context, String externalId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_EXTERNAL_ID, externalId);
        edit.apply();
    }

    public static String getSavedExternalId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_EXTERNAL_ID, "");
    }

    /**
     * Overwrites only the user-ID key, so a temp ID saved earlier is still returned by
     * getSavedTempId.
     */
    public static void setSavedUserId(Context context, String userId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_USER_ID, userId);
        edit.apply();
    }

    public static String getSavedUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_USER_ID, "");
    }

    /**
     * Stored under the temp-ID key, separate from the value kept by setSavedUserId.
     */
    public static void setSavedTempId(Context context, String tempId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_TEMP_ID, tempId);
        edit.apply();
    }

    /**
     * Returns "" when no temp ID was saved, whatever the user-ID key holds.
     */
    public static String getSavedTempId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_TEMP_ID, "");
    }

    /**
     * Besides storing the ID, this setter notifies the static PushConnector instance, so the order
     * of the steps below matters.
     */
    public static void setSavedDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_DEVICE_ID, deviceId);
        // When the static connector field is null, the ID is only stored and no notification is
        // sent.
        if( PushConnector.mPushConnector != null )
        {
            // This runs before apply, so at this point the preferences still hold the previous
            // device ID, and the new value reaches the listener only as the argument. If this call
            // throws, apply is never reached and the new ID is not stored.
            PushConnector.mPushConnector.credentialUpdated("XPushDeviceID",deviceId);
        }
        // Only from here does the new ID become visible to getSharedSavedDeviceId.
        edit.apply();

    }

    /**
     * Reads the same key that setSavedDeviceId writes, and it follows the same "" default despite
     * its different naming pattern.
     */
    public static String getSharedSavedDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_DEVICE_ID, "");
    }

    /**
     * Does not notify the connector, unlike setSavedDeviceId. The sender ID is only stored.
     */
    public static void setSavedSenderId(Context context, String senderID) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_SENDER_ID, senderID);
        edit.apply();
    }

    /**
     * Returns "" until setSavedSenderId has stored a non-null value.
     */
    public static String getSharedSavedSenderId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_SENDER_ID, "");
    }

    /**
     * Stores the key text exactly as given. No parsing or validation happens here, so malformed
     * text is saved as is.
     */
    public static void setSavedRSAPublicKey(Context context, String rsaPublicKey) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SHARED_SAVED_RSA_PUBLIC_KEY, rsaPublicKey);
        edit.apply();
    }

    /**
     * Returns the stored string unchanged, or "" when nothing is saved. An empty result means no
     * key is stored.
     */
    public static String getSharedSavedRsaPublicKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_SAVED_RSA_PUBLIC_KEY, "");
    }
}
