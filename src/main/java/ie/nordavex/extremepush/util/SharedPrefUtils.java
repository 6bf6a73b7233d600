/*
 * Keeps the program's settings and small pieces of state as key-value pairs in one private
 * SharedPreferences file, which is opened again on every call. Almost every method is a static
 * setter that writes one key through an editor and applies it, or a getter that reads one key with
 * a fixed default. Each accessor first passes its Context through checkContext; when that fails,
 * setters write nothing and getters fall back to a default. A few methods combine keys: the
 * activity lookup, the sender id fallback, the inbox expiry test and the user-gated inbox write.
 * The only state held in memory alone is the static newIntent.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

public final class SharedPrefUtils {

    /**
     * Tag passed to LogEventsUtils when checkContext rejects a context or setInboxBadge cannot
     * parse its input.
     */
    private static final String TAG = SharedPrefUtils.class.getSimpleName();

    /**
     * Name of the single preferences file that every accessor opens; values written under one name
     * are not visible under another, and nothing here moves them across.
     */
    private static final String SHARED_PREF_NAME = "gcmlib_pref";
    /**
     * The key texts below are what lands on disk, so renaming a constant is harmless, but changing
     * its string leaves every value already stored under the old text unreachable.
     */
    private static final String SHARED_MAIN_ACTIVITY = "main_activity";
    private static final String SHARED_NOTIFICATION_REQUEST_ENABLED = "notification_request_enabled";
    private static final String SHARED_GEO_ENABLED = "geo_enabled";
    private static final String SHARED_BEACON_ENABLED = "beacon_enabled";
    private static final String SHARED_LOW_POWER_GEO = "low_power_geo";
    private static final String SHARED_LOW_POWER_BEACONS = "low_power_beacons";
    /**
     * The stored key text is "registration_iid", which differs from the constant name, so search
     * by the constant when tracing uses.
     */
    private static final String SHARED_REGISTRATION_ID = "registration_iid";
    private static final String SHARED_COUNTRY_UUID = "country uuid";
    /**
     * Only setGeocode and getGeocode use this key, and its value is a geocode string despite the
     * latitude wording of the key text; it is separate from the latitude and longitude floats
     * further down.
     */
    private static final String SHARED_DEVICE_GEOCODE = "current device latitude";
    private static final String SHARED_IBEACON_UUIDS = "ibeacon_uuids";
    private static final String SHARED_SERVER_URL = "server_url";
    private static final String SHARED_FALLBACK_SENDER_ID = "fallback_sender_id";
    private static final String SHARED_SENDER_ID = "sender_id";
    private static final String SHARED_LOCATION_UPDATE_TIMEOUT = "location_update_timeout";
    private static final String SHARED_LOCATION_CHECK_TIMEOUT = "location_check_timeout";
    private static final String SHARED_LOCATION_DISTANCE = "location_distance";
    private static final String SHARED_APP_KEY = "server_app_key";
    /**
     * Written by setActivityState and read back by getActivityVisible; these two methods are the
     * only users of this key despite their differing names.
     */
    private static final String SHARED_ACTIVITY_STATE = "activity_state";
    /**
     * getLogsEnabled ORs this flag with the admin flag on the next line, so either one set to true
     * turns logging on.
     */
    private static final String SHARED_LOGS_ENABLED = "shared_logs_enabled";
    private static final String SHARED_ADMIN_LOGS_ENABLED = "shared_admin_logs_enabled";
    private static final String SHARED_LOGS_INTENTS_ENABLED = "shared_log_intents_enabled";
    /**
     * The latitude and longitude keys are shared by the last-location pair and the
     * last-checked-location pair of methods, so each pair overwrites what the other returns.
     */
    private static final String SHARED_LOCATION_LATITUDE = "shared_location_latitude";
    private static final String SHARED_LOCATION_LONGITUDE = "shared_location_longitude";

    /**
     * Beacon timing values are stored as floats; their getters return 2.1 for the three scan
     * lengths, 4.0 for the interval and both timeouts, and 13.0 for the exit delay until a value
     * is stored.
     */
    private static final String SHARED_BEACON_SCAN_TIME = "SHARED_BEACON_SCAN_TIME";
    private static final String SHARED_BEACON_SCAN_INTERVAL = "SHARED_BEACON_SCAN_INTERVAL";
    private static final String SHARED_BEACON_FOREGROUND_TIMEOUT = "SHARED_BEACON_FOREGROUND_TIMEOUT";
    private static final String SHARED_BEACON_FOREGROUND_SCAN = "SHARED_BEACON_FOREGROUND_SCAN";
    private static final String SHARED_BEACON_BACKGROUND_TIMEOUT = "SHARED_BEACON_BACKGROUND_TIMEOUT";
    private static final String SHARED_BEACON_BACKGROUND_SCAN = "SHARED_BEACON_BACKGROUND_SCAN";
    private static final String SHARED_BEACON_EXIT_DELAY = "SHARED_BEACON_EXIT_DELAY";
    private static final String SHARED_INAPP_ENABLED = "inapp_enabled";
    private static final String SHARED_GCM_ENABLED = "gcm_enabled";
    private static final String SHARED_NOTIFICATION_ACTIVITY = "SHARED_NOTIFICATION_ACTIVITY";
    /**
     * Holds a JSON array as text; setLatestNotifications writes it with toString and
     * getLatestNotifications parses it back.
     */
    private static final String SHARED_LATEST_NOTIFICATIONS = "SHARED_LATEST_NOTIFICATIONS";
    private static final String SHARED_ENABLE_DELIVERY_RECEIPTS = "SHARED_ENABLE_DELIVERY_RECEIPTS";
    /**
     * Despite the ENABLE in its text, this key holds the endpoint string written by
     * setPushdeliveryReceiptsCustomEndpoint, not a flag.
     */
    private static final String SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM = "SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM";
    /**
     * The private and public key strings are stored exactly as given to their setters and returned
     * unchanged, or null when never stored.
     */
    private static final String SHARED_PUSH_PRIVATE = "SHARED_PUSH_PRIVATE";
    private static final String SHARED_PUSH_PUBLIC = "SHARED_PUSH_PUBLIC";

    private static final String SHARED_START_SESSION_ENABLED = "SHARED_START_SESSION_ENABLED";
    private static final String SHARED_START_FOREGROUND_SESSION_ENABLED = "SHARED_START_FOREGROUND_SESSION_ENABLED";

    /**
     * Read back as a raw Set by getPublicKeys, with an empty HashSet as the default when unset.
     */
    private static final String SHARED_PUBLIC_KEYS = "SHARED_PUBLIC_KEYS";

    private static final String SHARED_ATTRIBUTIONS_ENABLED = "SHARED_ATTRIBUTIONS_ENABLED";

    /**
     * The user, temp and current ids are the only keys reached first through PushConnector's held
     * context, with the caller's context as the second choice.
     */
    private static final String SHARED_USER_ID = "SHARED_USER_ID";
    private static final String SHARED_TEMP_ID = "SHARED_TEMP_ID";
    private static final String SHARED_CURRENT_ID = "SHARED_CURRENT_ID";

    private static final String SHARED_ICON = "SHARED_ICON";
    private static final String SHARED_WEAR_NOTIFICATION_BACKGROUND = "SHARED_WEAR_NOTIFICATION_BACKGROUND";
    private static final String SHARED_NOTIFICATION_SOUNDS = "SHARED_NOTIFICATION_SOUNDS";
    private static final String SHARED_USING_OWN_NOTIFICATION_CHANNEL = "SHARED_USING_OWN_NOTIFICATION_CHANNEL";
    private static final String SHARED_OWN_DEFAULT_CHANNEL = "SHARED_OWN_DEFAULT_CHANNEL";
    private static final String SHARED_OWN_PRIORITY_CHANNEL = "SHARED_OWN_PRIORITY_CHANNEL";
    private static final String SHARED_INBOX_ICON = "SHARED_INBOX_ICON";
    private static final String SHARED_INBOX_BADGE_ENABLED = "SHARED_INBOX_BADGE_ENABLED";
    private static final String SHARED_INBOX_BADGE_FOREGROUND = "SHARED_INBOX_BADGE_FOREGROUND";
    private static final String SHARED_INBOX_BADGE_BACKGROUND = "SHARED_INBOX_BADGE_BACKGROUND";
    private static final String SHARED_NOTIFICATION_DEFAULT_ACTIVITY = "shared_notification_default_activity";
    private static final String SHARED_NOTIFICATION_WHITELIST = "shared_notification_whitelist";

    private static final String SHARED_LAST_PUSH_ID = "last_push_id";
    private static final String SHARED_LAST_NOTIFICATION_PUSH_ID = "last_notification_push_id";
    private static final String SHARED_OLD_LOCATIONS = "old_locations";
    private static final String SHARED_FALLBACK_LOCATIONS = "SHARED_FALLBACK_LOCATIONS";

    /**
     * getRegisteredVersion returns 30 for this key when nothing has been stored.
     */
    private static final String SHARED_PROPERTY_APP_VERSION = "SHARED_PROPERTY_APP_VERSION";
    private static final String SHARED_PROPERTY_DEVICE_KEY = "SHARED_PROPERTY_DEVICE_KEY";
    private static final String SHARED_PROPERTY_TAG_BATCHING = "SHARED_PROPERTY_TAG_BATCHING";
    private static final String SHARED_PROPERTY_IMP_BATCHING = "SHARED_PROPERTY_IMP_BATCHING";

    /**
     * All three store limits default to 1000 in their getters until a limit is stored.
     */
    private static final String SHARED_TAG_STORE_LIMIT = "SHARED_TAG_STORE_LIMIT";
    private static final String SHARED_IMP_STORE_LIMIT = "SHARED_IMP_STORE_LIMIT";
    private static final String SHARED_SESSION_STORE_LIMIT = "SHARED_SESSION_STORE_LIMIT";

    private static final String SHARED_REQUEST_PERMISSIONS = "SHARED_REQUEST_PERMISSIONS";
    private static final String SHARED_IMMEDIATE_PUSH_PROCESSING = "SHARED_IMMEDIATE_PUSH_PROCESSING";

    private static final String SHARED_SHOW_FOREGROUND_NOTIFICATIONS = "SHARED_SHOW_FOREGROUND_NOTIFICATIONS";
    private static final String SHARED_ADID = "SHARED_ADID";
    private static final String SHARED_REFERRER = "SHARED_REFERRER";
    private static final String SHARED_USERAGENT = "SHARED_USERAGENT";
    private static final String SHARED_INBOX_HTML = "SHARED_INBOX_HTML";
    private static final String SHARED_INBOX_URL = "SHARED_INBOX_URL";
    private static final String SHARED_INBOX_INVALIDATION_INTERVAL = "SHARED_INBOX_INVALIDATION_INTERVAL";
    /**
     * Whole seconds since the epoch, stamped by setInboxHtml in the same edit as the HTML and read
     * by getInboxHtmlReadyForUpdate.
     */
    private static final String SHARED_INBOX_LAST_UPDATED = "SHARED_INBOX_LAST_UPDATED";
    private static final String SHARED_INBOX_MESSAGES = "SHARED_INBOX_MESSAGES";
    /**
     * Stored as an int parsed from the text handed to setInboxBadge; unparsable text leaves the
     * previous value here.
     */
    private static final String SHARED_INBOX_BADGE = "SHARED_INBOX_BADGE";
    /**
     * Stored as text; getSubscriptionStatus reports "1" when this key is unset or the context
     * check fails.
     */
    private static final String SHARED_SUBSCRIPTION_STATUS = "SHARED_SUBSCRIPTION_STATUS";
    private static final String SHARED_DEBUG_ENABLED = "SHARED_DEBUG_ENABLED";
    private static final String SHARED_INBOX_ENABLED = "SHARED_INBOX_ENABLED";
    private static final String SHARED_INBOX_UNAVAILABLE_MESSAGE = "SHARED_INBOX_UNAVAILABLE_MESSAGE";
    private static final String SHARED_EXTERNAL_ID = "SHARED_EXTERNAL_ID";
    private static final String SHARED_NOTIFICATION_CHANNEL_NAME = "SHARED_NOTIFICATION_CHANNEL_NAME";
    private static final String SHARED_INBOX_FULLSCREEN = "SHARED_INBOX_FULLSCREEN";
    private static final String SHARED_DEFAULT_GEO_XMPP = "SHARED_DEFAULT_GEO_XMPP";
    private static final String SHARED_DEFAULT_BEACON_XMPP = "SHARED_DEFAULT_BEACON_XMPP";
    private static final String SHARED_FILE_LOGS_ENABLED = "SHARED_FILE_LOGS_ENABLED";
    private static final String SHARED_ENCRYPTED_MESSAGES_ENABLED = "SHARED_ENCRYPTED_MESSAGES_ENABLED";
    /**
     * The stored key text says DOTS while the constant says BADGE; both accessors go through the
     * constant, so the value lives under the DOTS text.
     */
    private static final String SHARED_NOTIFICATION_BADGE = "SHARED_NOTIFICATION_DOTS_ENABLED";
    private static final String SHARED_NOTIFICATION_REQUESTED = "SHARED_NOTIFICATION_REQUESTED";


    private static final String SHARED_SERVER_DEVICE_ID = "server_device_id";

    private static final String SHARED_PROMPT_TURN_LOCATION = "prompt_turn_location";

    /**
     * Held only in process memory and shared by every caller; it is never written to preferences,
     * so a restarted process starts with null here.
     */
    private static Intent newIntent;

    /**
     * Probes whether the context can open the preferences file: a null context is logged and
     * rejected, and any exception from getSharedPreferences or from the toString call on its
     * result is logged and turned into false. Accessors call this before touching preferences, and
     * getters that call another getter, such as getSenderId or getMainActivityName, run it once
     * per getter involved.
     */
    public static boolean checkContext(Context context) {
        if (context == null){
            LogEventsUtils.sendLogTextMessage(TAG, "Check Context context null");
            return false;
        }
        try{
            // Calling toString makes a null return from getSharedPreferences throw here, inside
            // the catch, rather than later in the accessor; the string itself is thrown away.
            context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).toString();
        }
        catch (Exception ex){
            LogEventsUtils.sendLogTextMessage(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Like setOldLocations and setPromptTurnLocation, this setter takes the Context first, while
     * most setters further down take the value first and the Context last, so check the argument
     * order when calling.
     */
    public static void setServerDeviceId(Context context, String id){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_SERVER_DEVICE_ID, id);
            // apply updates the in-memory preferences at once and writes to disk in the background
            // without reporting failure, so a getter called right afterwards already sees the new
            // value.
            editor.apply();
        }
    }

    /**
     * Returns the empty string both when no id was stored and when the context check fails, so
     * callers cannot tell those two cases apart.
     */
    public static String getServerDeviceId(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_SERVER_DEVICE_ID, "");
        }
        return "";
    }

    public static void setPromptTurnLocation(Context context, boolean prompt){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_PROMPT_TURN_LOCATION, prompt);
            editor.apply();
        }
    }

    /**
     * Returns true until false has been stored, and also returns true when the context check
     * fails.
     */
    public static boolean getPromptTurnLocation(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_PROMPT_TURN_LOCATION, true);
        }
        return true;
    }

    public static void setOldLocations(Context context, String locations){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_OLD_LOCATIONS, locations);
            editor.apply();
        }
    }

    /**
     * The stored text is returned as given and is not parsed here; null means either never stored
     * or a failed context check.
     */
    public static String getOldLocations(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_OLD_LOCATIONS, null);
        }
        return null;
    }

    /**
     * Records the runtime class name of the given context only when it is an Activity and is
     * neither InboxActivity nor OnclickPushActivity; any other context is ignored without logging.
     * Both exclusions match the exact class only, so a subclass of either activity would still be
     * recorded as the main activity.
     */
    public static void setMainActivityName(Context context){
        if(checkContext(context) && context instanceof Activity){
            if(context.getClass().getName().equals(InboxActivity.class.getName())){
                return;
            }
            if(context.getClass() == OnclickPushActivity.class){
                return;
            }
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            // The fully qualified runtime class name is stored, so a subclass is recorded under
            // its own name rather than its parent's.
            editor.putString(SHARED_MAIN_ACTIVITY, context.getClass().getName());
            editor.apply();
        }
    }

    /**
     * Resolves which activity to report: a non-empty handler activity stored by
     * setNotificationHandlerActivity wins, otherwise the name recorded by setMainActivityName,
     * otherwise null. For example, with handler "a.Handler" stored and "a.Main" recorded, the
     * result is "a.Handler"; after the handler is set to an empty string, the result is "a.Main"
     * again.
     */
    public static String getMainActivityName(Context context){
        if(checkContext(context)){
            final String notificationHandlerActivity = getNotificationHandlerActivity(context);
            // TextUtils.isEmpty treats null and the empty string alike, so either one falls
            // through to the recorded main activity.
            if(!TextUtils.isEmpty(notificationHandlerActivity))
                return notificationHandlerActivity;
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_MAIN_ACTIVITY, null);
        }
        return null;
    }

    /**
     * Stores the name as given; no check is made here that a class with that name exists.
     */
    public static void setNotificationHandlerActivity(String className, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_NOTIFICATION_ACTIVITY, className);
            editor.apply();
        }
    }

    public static String getNotificationHandlerActivity(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_NOTIFICATION_ACTIVITY, null);
        }
        return null;
    }

    /**
     * Replaces the whole stored set with the one given; there is no way here to add or remove a
     * single entry.
     */
    public static void setNotificationWhitelist(Set<String> whiteList, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putStringSet(SHARED_NOTIFICATION_WHITELIST, whiteList);
            editor.apply();
        }
    }

    /**
     * Returns null rather than an empty set when nothing is stored or the context check fails, and
     * makes no copy of its own, so callers must check for null before iterating.
     */
    public static Set<String> getNotificationWhitelist(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getStringSet(SHARED_NOTIFICATION_WHITELIST, null);
        }
        return null;
    }

    /**
     * Kept under a separate key from the handler activity; getMainActivityName consults only the
     * handler key and the recorded main activity, never this one.
     */
    public static void setNotificationDefaultActivity(String className, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_NOTIFICATION_DEFAULT_ACTIVITY, className);
            editor.apply();
        }
    }

    public static String getNotificationDefaultActivity(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_NOTIFICATION_DEFAULT_ACTIVITY, null);
        }
        return null;
    }

    public static void setLastPushId(Context context, String messageId){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_LAST_PUSH_ID, messageId);
            editor.apply();
        }
    }

    /**
     * Returns null when no push id has been recorded; this key is independent of the last
     * notification push id.
     */
    public static String getLastPushId(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_LAST_PUSH_ID, null);
        }
        return null;
    }

    public static void setLastNotificationPushId(Context context, String messageId){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_LAST_NOTIFICATION_PUSH_ID, messageId);
            editor.apply();
        }
    }

    /**
     * Separate from getLastPushId: each key changes only through its own setter, so the two ids
     * can differ.
     */
    public static String getLastNotificationPushId(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_LAST_NOTIFICATION_PUSH_ID, null);
        }
        return null;
    }

    public static void setGeoEnabled(Context context, boolean enabled){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_GEO_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Reports false until true is stored, and false when the context check fails.
     */
    public static boolean getGeoEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_GEO_ENABLED, false);
        }
        return false;
    }

    public static void setLowPowerGeo(Context context, boolean enabled){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_LOW_POWER_GEO, enabled);
            editor.apply();
        }
    }

    /**
     * Defaults to false, the same as the plain geo flag; the two flags are stored and read
     * independently.
     */
    public static boolean getLowPowerGeo(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_LOW_POWER_GEO, false);
        }
        return false;
    }

    public static void setBeaconsEnabled(Context context, boolean enabled){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_BEACON_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * This pair sits between the beacon setter and getter, but all four methods use distinct keys
     * and all default to false.
     */
    public static boolean getNotificationRequestEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_NOTIFICATION_REQUEST_ENABLED, false);
        }
        return false;
    }

    public static void setNotificationRequestEnabled(Context context, boolean enabled){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_NOTIFICATION_REQUEST_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Reads the flag written by setBeaconsEnabled, returning false when unset or when the context
     * check fails.
     */
    public static boolean getBeaconsEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_BEACON_ENABLED, false);
        }
        return false;
    }

    public static void setLowPowerBeacons(Context context, boolean enabled){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_LOW_POWER_BEACONS, enabled);
            editor.apply();
        }
    }

    /**
     * Independent of getBeaconsEnabled; this flag can be true while beacons are off.
     */
    public static boolean getLowPowerBeacons(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_LOW_POWER_BEACONS, false);
        }
        return false;
    }

    /**
     * Takes the value first and the Context last, like most setters from here on.
     */
    public static void setGeocode(String geocode, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_DEVICE_GEOCODE, geocode);
            editor.apply();
        }
    }

    public static String getGeocode(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Returns the empty string when no geocode has been stored.
            return sharedPrefs.getString(SHARED_DEVICE_GEOCODE, "");
        }
        return "";
    }

    public static void setCountryUUID(String countryUUID, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_COUNTRY_UUID, countryUUID);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when unset, never null on the paths shown here.
     */
    public static String getCountryUUID(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_COUNTRY_UUID, "");
        }
        return "";
    }

    /**
     * Takes a raw TreeSet and passes it to putStringSet, so callers are expected to fill it with
     * Strings only.
     */
    public static void setIBeaconUUIDs(TreeSet beacons, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putStringSet(SHARED_IBEACON_UUIDS, beacons);
            editor.apply();
        }
    }

    /**
     * Copies the stored strings into a new TreeSet ordered by the default-locale Collator, so
     * ordering and duplicate detection follow that Collator rather than String.compareTo, and
     * changes to the result do not reach the stored set.
     */
    public static TreeSet<String> getIBeaconUUIDs(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            TreeSet<String> strings = new TreeSet<>(Collator.getInstance());
            // The default handed to getStringSet is an empty set, so an unset key gives an empty
            // result instead of a null that addAll would reject.
            strings.addAll(sharedPrefs.getStringSet(SHARED_IBEACON_UUIDS, new TreeSet<String>(Collator.getInstance())));
            return strings;
        }
        // The failure path also returns an empty Collator-ordered set, so this method gives a set
        // on every path.
        return new TreeSet<String>(Collator.getInstance());
    }

    public static String getRegistrationId(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Returns the empty string both when no registration id was stored and when the
            // context check fails.
            return sharedPrefs.getString(SHARED_REGISTRATION_ID, "");
        }
        return "";
    }

    public static void setRegistrationId(String registrationId, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_REGISTRATION_ID, registrationId);
            editor.apply();
        }
    }

    public static String getAppKey(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // The empty string stands for both an unset key and a failed context check.
            return sharedPrefs.getString(SHARED_APP_KEY, "");
        }
        return "";
    }

    public static void setAppKey(String appKey, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_APP_KEY, appKey);
            editor.apply();
        }
    }

    public static String getServerUrl(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Returned as stored; no format check is made on the URL text.
            return sharedPrefs.getString(SHARED_SERVER_URL, "");
        }
        return "";
    }

    public static void setServerUrl(String url, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_SERVER_URL, url);
            editor.apply();
        }
    }

    /**
     * Returns the stored sender id or, when that key is unset, the fallback sender id, which
     * itself defaults to the empty string. getFallbackSenderId runs on every call because it is
     * the default argument, even when a sender id is stored. With only the fallback set to "F" the
     * result is "F"; after setSenderId("S") it is "S"; a stored empty sender id is returned as is,
     * not replaced by the fallback.
     */
    public static String getSenderId(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_SENDER_ID, getFallbackSenderId(context));
        }
        return "";
    }

    public static void setSenderId(String senderId, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_SENDER_ID, senderId);
            editor.apply();
        }
    }

    /**
     * Consulted by getSenderId as its default; returns the empty string when unset or the context
     * check fails.
     */
    public static String getFallbackSenderId(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_FALLBACK_SENDER_ID, "");
        }
        return "";
    }

    public static void setFallbackSenderId(String senderId, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_FALLBACK_SENDER_ID, senderId);
            editor.apply();
        }
    }

    public static long getLocationUpdateTimeout(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Returns 30 when unset and also when the context check fails; the value is written
            // with putLong and must keep being read with getLong.
            return sharedPrefs.getLong(SHARED_LOCATION_UPDATE_TIMEOUT, 30L);
        }
        return 30L;
    }

    public static long getLocationCheckTimeout(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Same 30 default as the update timeout, but stored under its own key, so each timeout
            // changes independently.
            return sharedPrefs.getLong(SHARED_LOCATION_CHECK_TIMEOUT, 30L);
        }
        return 30L;
    }

    public static float getLocationDistance(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Returns 500.0f when unset or when the context check fails.
            return sharedPrefs.getFloat(SHARED_LOCATION_DISTANCE, 500.0f);
        }
        return 500.0f;
    }

    public static void setLocationUpdateTimeout(long timeout, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            // Written with putLong; reading a key with a different type than it was written with
            // fails in SharedPreferences, so setter and getter types must change together.
            editor.putLong(SHARED_LOCATION_UPDATE_TIMEOUT, timeout);
            editor.apply();
        }
    }

    public static void setLocationCheckTimeout(long timeout, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(SHARED_LOCATION_CHECK_TIMEOUT, timeout);
            editor.apply();
        }
    }

    public static void setLocationDistance(float distance, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            // Written with putFloat, matching the getFloat read and 500.0f default in
            // getLocationDistance.
            editor.putFloat(SHARED_LOCATION_DISTANCE, distance);
            editor.apply();
        }
    }

    /**
     * The flag written here is the one getActivityVisible reads; no method in this class resets it
     * on its own.
     */
    public static void setActivityState(boolean activityState, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_ACTIVITY_STATE, activityState);
            editor.apply();
        }
    }

    /**
     * Each beacon timing setter stores a float under its own key; the matching getter returns its
     * fixed default until one of these setters runs.
     */
    public static void setBeaconForegroundTimeout(float time, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_FOREGROUND_TIMEOUT, time);
            editor.apply();
        }
    }

    public static void setBeaconScanTime(float time, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_SCAN_TIME, time);
            editor.apply();
        }
    }

    public static void setBeaconScanInterval(float time, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_SCAN_INTERVAL, time);
            editor.apply();
        }
    }

    public static void setBeaconForegroundScan(float time, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_FOREGROUND_SCAN, time);
            editor.apply();
        }
    }

    public static void setBeaconBackgroundTimeout(float time, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_BACKGROUND_TIMEOUT, time);
            editor.apply();
        }
    }

    public static void setBeaconBackgroundScan(float time, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_BACKGROUND_SCAN, time);
            editor.apply();
        }
    }

    /**
     * Reads the flag that setActivityState writes; false until set or when the context check
     * fails.
     */
    public static boolean getActivityVisible(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_ACTIVITY_STATE, false);
        }
        return false;
    }

    /**
     * Returns the stored icon resource text or null; the text is not resolved to a resource here.
     */
    public static String getIcon(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_ICON, null);
        }
        return null;
    }

    public static void setIcon(String iconResource, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_ICON, iconResource);
            editor.apply();
        }
    }

    /**
     * Stored as text like the icon; null when unset or when the context check fails.
     */
    public static String getWearNotificationBackground(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_WEAR_NOTIFICATION_BACKGROUND, null);
        }
        return null;
    }

    public static void setWearNotificationBackground(String iconResource, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_WEAR_NOTIFICATION_BACKGROUND, iconResource);
            editor.apply();
        }
    }

    /**
     * Kept under its own key, separate from the notification icon returned by getIcon.
     */
    public static String getInboxIcon(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_INBOX_ICON, null);
        }
        return null;
    }

    public static void setInboxIcon(String iconResource, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_INBOX_ICON, iconResource);
            editor.apply();
        }
    }

    /**
     * Returns true until false is stored, and also true when the context check fails.
     */
    public static boolean getBadgeEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_INBOX_BADGE_ENABLED, true);
        }
        return true;
    }

    public static void setBadgeEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_INBOX_BADGE_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Defaults to Color.WHITE when unset or when the context check fails.
     */
    public static int getBadgeForeground(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_INBOX_BADGE_FOREGROUND, Color.WHITE);
        }
        return Color.WHITE;
    }

    public static void setBadgeForeground(int color, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(SHARED_INBOX_BADGE_FOREGROUND, color);
            editor.apply();
        }
    }

    /**
     * Also defaults to Color.WHITE, the same as the foreground, so until one of them is set both
     * colours are equal.
     */
    public static int getBadgeBackground(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_INBOX_BADGE_BACKGROUND, Color.WHITE);
        }
        return Color.WHITE;
    }

    public static void setBadgeBackground(int color, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(SHARED_INBOX_BADGE_BACKGROUND, color);
            editor.apply();
        }
    }

    /**
     * Only this regular flag and the admin flag are combined by getLogsEnabled; the intents flag
     * below is read on its own.
     */
    public static void setLogsEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_LOGS_ENABLED, enabled);
            editor.apply();
        }
    }

    public static void setAdminLogsEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_ADMIN_LOGS_ENABLED, enabled);
            editor.apply();
        }
    }

    public static void setLogIntentsEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_LOGS_INTENTS_ENABLED, enabled);
            editor.apply();
        }
    }

    public static void setStartSessionEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_START_SESSION_ENABLED, enabled);
            editor.apply();
        }
    }

    public static void setStartForegroundSessionEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_START_FOREGROUND_SESSION_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored; independent of the foreground session flag.
     */
    public static boolean getStartSessionEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_START_SESSION_ENABLED, false);
        }
        return false;
    }

    public static boolean getStartForegroundSessionEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_START_FOREGROUND_SESSION_ENABLED, false);
        }
        return false;
    }

    /**
     * Returns true if either the admin flag or the regular flag is set; for example admin true and
     * regular false gives true, and only when both are false or unset is the result false. There
     * is no getter for either flag alone.
     */
    public static boolean getLogsEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_ADMIN_LOGS_ENABLED, false) || sharedPrefs.getBoolean(SHARED_LOGS_ENABLED, false);
        }
        return false;
    }

    /**
     * Not part of the OR in getLogsEnabled, so intent logging can be on while logging is off.
     */
    public static boolean getLogIntentsEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_LOGS_INTENTS_ENABLED, false);
        }
        return false;
    }

    /**
     * Stores latitude and longitude narrowed to float in one edit, so both apply together. A float
     * keeps a step of about 0.0000038 degrees for values between 32 and 64, and about 0.000015
     * between 128 and 180. The location must not be null, as its getters are called directly, and
     * fields such as time or accuracy are not kept.
     */
    public static void setLastLocation(Location location, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_LOCATION_LATITUDE, (float) location.getLatitude());
            editor.putFloat(SHARED_LOCATION_LONGITUDE, (float) location.getLongitude());
            editor.apply();
        }
    }

    /**
     * Builds a new Location with provider "SharedPrefs" from the two stored floats; when nothing
     * was stored it returns a point at 0,0 rather than null, so callers cannot tell unset from a
     * real reading at 0,0. Null comes back only when the context check fails.
     */
    public static Location getLastLocation(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final float lat = sharedPrefs.getFloat(SHARED_LOCATION_LATITUDE, 0.0f);
            final float lng = sharedPrefs.getFloat(SHARED_LOCATION_LONGITUDE, 0.0f);
            final Location location = new Location("SharedPrefs");
            location.setLatitude(lat);
            location.setLongitude(lng);
            return location;
        }
        return null;
    }

    /**
     * Writes the same latitude and longitude keys as setLastLocation, so the most recent call to
     * either setter decides what both getters return.
     */
    public static void setLastCheckedLocation(Location location, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_LOCATION_LATITUDE, (float) location.getLatitude());
            editor.putFloat(SHARED_LOCATION_LONGITUDE, (float) location.getLongitude());
            editor.apply();
        }
    }

    /**
     * Reads the same keys as getLastLocation and builds the same kind of Location, including the
     * 0,0 result when nothing is stored.
     */
    public static Location getLastCheckedLocation(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final float lat = sharedPrefs.getFloat(SHARED_LOCATION_LATITUDE, 0.0f);
            final float lng = sharedPrefs.getFloat(SHARED_LOCATION_LONGITUDE, 0.0f);
            final Location location = new Location("SharedPrefs");
            location.setLatitude(lat);
            location.setLongitude(lng);
            return location;
        }
        return null;
    }

    /**
     * Returns 2.1 until setBeaconScanTime stores a value, and also when the context check fails.
     */
    public static float getBeaconScanTime(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_SCAN_TIME, 2.1f);
        }
        return 2.1f;
    }

    /**
     * Returns 4.0 until setBeaconScanInterval stores a value.
     */
    public static float getBeaconScanInterval(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_SCAN_INTERVAL, 4.0f);
        }
        return 4.0f;
    }

    /**
     * Returns 4.0 until setBeaconForegroundTimeout stores a value.
     */
    public static float getBeaconForegroundTimeout(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_FOREGROUND_TIMEOUT, 4.0f);
        }
        return 4.0f;
    }

    /**
     * Returns 2.1 until setBeaconForegroundScan stores a value.
     */
    public static float getBeaconForegroundScan(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_FOREGROUND_SCAN, 2.1f);
        }
        return 2.1f;
    }

    /**
     * Returns 4.0 until setBeaconBackgroundTimeout stores a value.
     */
    public static float getBeaconBackgroundTimeout(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_BACKGROUND_TIMEOUT, 4.0f);
        }
        return 4.0f;
    }

    /**
     * Returns 2.1 until setBeaconBackgroundScan stores a value.
     */
    public static float getBeaconBackgroundScan(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_BACKGROUND_SCAN, 2.1f);
        }
        return 2.1f;
    }

    /**
     * Returns 13.0 until setBeaconExitDelay stores a value, and also when the context check fails.
     */
    public static float getBeaconExitDelay(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getFloat(SHARED_BEACON_EXIT_DELAY, 13.0f);
        }
        return 13.0f;
    }

    public static void setBeaconExitDelay(float delay, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putFloat(SHARED_BEACON_EXIT_DELAY, delay);
            editor.apply();
        }
    }

    /**
     * Returns 30 when unset or when the context check fails; the value is read with getInt and
     * must be written with putInt.
     */
    public static int getRegisteredVersion(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_PROPERTY_APP_VERSION, 30);
        }
        return 30;
    }

    public static void setRegisteredVersion(Context context, int appVersion) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(SHARED_PROPERTY_APP_VERSION, appVersion);
            editor.apply();
        }
    }

    public static void setDeviceKey(Context context, String deviceKey) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_PROPERTY_DEVICE_KEY, deviceKey);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when no device key was stored or the context check fails.
     */
    public static String getDeviceKey(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_PROPERTY_DEVICE_KEY, "");
        }
        return "";
    }

    /**
     * Returns true until false is stored, and also true when the context check fails.
     */
    public static boolean getInAppEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_INAPP_ENABLED, true);
        }
        return true;
    }

    public static void setInAppEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_INAPP_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Like the in-app flag, this reports true both when unset and when the context check fails.
     */
    public static boolean getGCMEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_GCM_ENABLED, true);
        }
        return true;
    }

    public static void setGCMEnabled(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_GCM_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until tag batching is switched on; independent of the impressions batching
     * flag.
     */
    public static boolean getTagsBatching(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_PROPERTY_TAG_BATCHING, false);
        }
        return false;
    }

    public static boolean getImpressionsBatching(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_PROPERTY_IMP_BATCHING, false);
        }
        return false;
    }

    /**
     * Returns a raw Set of strings: an empty HashSet when unset, but null when the context check
     * fails, so callers must handle both.
     */
    public static Set getPublicKeys(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getStringSet(SHARED_PUBLIC_KEYS, new HashSet<String>());
        }
        return null;
    }

    /**
     * Returns 1000 when unset or when the context check fails; the tag, impression and session
     * limits are stored separately.
     */
    public static int getTagStoreLimit(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_TAG_STORE_LIMIT, 1000);
        }
        return 1000;
    }

    public static int getImpressionStoreLimit(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_IMP_STORE_LIMIT, 1000);
        }
        return 1000;
    }

    public static int getSessionStoreLimit(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_SESSION_STORE_LIMIT, 1000);
        }
        return 1000;
    }

    public static void setTagsBatching(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_PROPERTY_TAG_BATCHING, enabled);
            editor.apply();
        }
    }

    public static void setImpressionsBatching(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_PROPERTY_IMP_BATCHING, enabled);
            editor.apply();
        }
    }

    /**
     * Replaces the whole stored set of key strings with the one given.
     */
    public static void setPublicKeys(Set<String> keys, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putStringSet(SHARED_PUBLIC_KEYS, keys);
            editor.apply();
        }
    }

    public static void setTagStoreLimit(int limit, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(SHARED_TAG_STORE_LIMIT, limit);
            editor.apply();
        }
    }

    public static void setImpressionStoreLimit(int limit, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(SHARED_IMP_STORE_LIMIT, limit);
            editor.apply();
        }
    }

    public static void setSessionStoreLimit(int limit, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(SHARED_SESSION_STORE_LIMIT, limit);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored, and false when the context check fails.
     */
    public static boolean getAttributionsEnabled(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_ATTRIBUTIONS_ENABLED, false);
        }
        return false;
    }

    public static void setAttributionsEnabled(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_ATTRIBUTIONS_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Returns true when the key is unset but false when the context check fails, so callers see
     * false whenever preferences cannot be opened.
     */
    public static boolean getRequestPermissions(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_REQUEST_PERMISSIONS, true);
        }
        return false;
    }

    public static void setRequestPermissions(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_REQUEST_PERMISSIONS, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored.
     */
    public static boolean getImmediatePushProcessing(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_IMMEDIATE_PUSH_PROCESSING, false);
        }
        return false;
    }

    public static void setImmediatePushProcessing(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_IMMEDIATE_PUSH_PROCESSING, enabled);
            editor.apply();
        }
    }

    /**
     * Like getRequestPermissions, this returns true when unset but false when the context check
     * fails.
     */
    public static boolean getShowForegroundNotifications(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_SHOW_FOREGROUND_NOTIFICATIONS, true);
        }
        return false;
    }

    public static void setShowForegroundNotifications(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_SHOW_FOREGROUND_NOTIFICATIONS, enabled);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when unset or when the context check fails.
     */
    public static String getAdID(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_ADID, "");
        }
        return "";
    }

    public static void setAdID(String adID, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_ADID, adID);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when no referrer has been stored.
     */
    public static String getReferrer(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_REFERRER, "");
        }
        return "";
    }

    public static void setReferrer(String referrer, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_REFERRER, referrer);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when no user agent has been stored.
     */
    public static String getUserAgent(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_USERAGENT, "");
        }
        return "";
    }

    public static void setUserAgent(String userAgent, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_USERAGENT, userAgent);
            editor.apply();
        }
    }

    /**
     * Stores the HTML and, in the same edit, stamps the update time in whole seconds, so both
     * values apply together and getInboxHtmlReadyForUpdate counts a fresh interval from now.
     * Storing an empty string still resets the stamp.
     */
    public static void setInboxHtml(String inboxHtml, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_INBOX_HTML, inboxHtml);
            // Integer division drops the milliseconds, for example 123456789 ms becomes 123456 s,
            // matching the seconds used in getInboxHtmlReadyForUpdate.
            editor.putLong(SHARED_INBOX_LAST_UPDATED, System.currentTimeMillis()/1000);
            editor.apply();
        }
    }

    public static String getInboxHtml(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_INBOX_HTML, "");
        }
        return "";
    }

    public static void setInboxUrl(String inboxUrl, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_INBOX_URL, inboxUrl);
            editor.apply();
        }
    }

    /**
     * The URL is kept separately from the HTML and does not touch the update stamp.
     */
    public static String getInboxUrl(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_INBOX_URL, "");
        }
        return "";
    }

    /**
     * getInboxHtmlReadyForUpdate adds this value to a stamp in seconds, so it must be given in
     * seconds too.
     */
    public static void setInboxInvalidationInterval(long inboxInvalidationInterval, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(SHARED_INBOX_INVALIDATION_INTERVAL, inboxInvalidationInterval);
            editor.apply();
        }
    }

    /**
     * Falls back to ConnectionConfig.INBOX_INVALIDATION_INTERVAL_SECONDS both when unset and when
     * the context check fails.
     */
    public static long getInboxInvalidationInterval(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getLong(SHARED_INBOX_INVALIDATION_INTERVAL, ConnectionConfig.INBOX_INVALIDATION_INTERVAL_SECONDS);
        }
        return ConnectionConfig.INBOX_INVALIDATION_INTERVAL_SECONDS;
    }

    /**
     * Decides whether the cached inbox HTML should be fetched again by comparing whole seconds.
     * With an interval of 3600 and a stamp of 1000: at now 4000, 4600 < 4000 is false and 1000 >
     * 4000 is false, so not ready; at now 5000, 4600 < 5000 is true, so ready. Returns false when
     * the context check fails, so a failing context never asks for a refresh.
     */
    public static boolean getInboxHtmlReadyForUpdate(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // An unset stamp reads as 0, so HTML that was never stored counts as expired whenever
            // the current time in seconds exceeds the interval. An interval near Long.MAX_VALUE
            // makes the sum wrap to a negative number, which also reads as ready.
            long inboxLastUpdated = sharedPrefs.getLong(SHARED_INBOX_LAST_UPDATED, 0);
            // ready when the cached inbox has expired or its timestamp lies in the future
            return inboxLastUpdated + getInboxInvalidationInterval(context) < System.currentTimeMillis() / 1000
                    || inboxLastUpdated > System.currentTimeMillis() / 1000;
        }
        return false;
    }

    /**
     * Writes only when the current user id equals the shared user id; otherwise the call is
     * dropped without logging. Both default to the empty string, so before either is set the write
     * goes ahead; after setSharedCurrentUser("a") with the user id still empty it is skipped until
     * setSharedUserId("a"). The ids are read through PushConnector's context first, while the
     * write uses the given context.
     */
    public static void setInboxMessages(String inboxMessages, Context context){
        if(checkContext(context) && getCurrentUser(context).equals(getSharedUserId(context))){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_INBOX_MESSAGES, inboxMessages);
            editor.apply();
        }
    }

    /**
     * Not gated by user: it returns whatever was last written, or the empty string when nothing
     * was.
     */
    public static String getInboxMessages(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_INBOX_MESSAGES, "");
        }
        return "";
    }

    /**
     * Parses the text as a decimal int; on failure, including null or empty text, the error is
     * logged, nothing is put and the empty edit is still applied, so the previous badge stays. For
     * example "7" stores 7, while "7a" keeps the old value.
     */
    public static void setInboxBadge(String inboxBadge, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            try{
                editor.putInt(SHARED_INBOX_BADGE, Integer.parseInt(inboxBadge));
            }
            catch (NumberFormatException ex){
                LogEventsUtils.sendLogTextMessage(TAG, "Failed to parse inbox badge");
            }
            editor.apply();
        }
    }

    /**
     * Returns 0 when no badge has been stored or the context check fails.
     */
    public static int getInboxBadge(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getInt(SHARED_INBOX_BADGE, 0);
        }
        return 0;
    }

    public static void setSubscriptionStatus(String status, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_SUBSCRIPTION_STATUS, status);
            editor.apply();
        }
    }

    /**
     * Returns the text "1" both when unset and when the context check fails.
     */
    public static String getSubscriptionStatus(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_SUBSCRIPTION_STATUS, "1");
        }
        return "1";
    }

    public static void setDebugEnabled(boolean debugEnabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_DEBUG_ENABLED, debugEnabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored.
     */
    public static boolean getDebugEnabled(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_DEBUG_ENABLED, false);
        }
        return false;
    }

    public static void setInboxEnabled(boolean inboxEnabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_INBOX_ENABLED, inboxEnabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored, and false when the context check fails.
     */
    public static boolean getInboxEnabled(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_INBOX_ENABLED, false);
        }
        return false;
    }

    public static void setInboxUnavailableMessage(String message, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_INBOX_UNAVAILABLE_MESSAGE, message);
            editor.apply();
        }
    }

    /**
     * Returns a fixed English message when none has been stored or when the context check fails.
     */
    public static String getInboxUnavailableMessage(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_INBOX_UNAVAILABLE_MESSAGE, "Not available. Please re-open app when Internet access is restored.");
        }
        return "Not available. Please re-open app when Internet access is restored.";
    }

    public static void setSharedExternalId(String externalId, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_EXTERNAL_ID, externalId);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when no external id has been stored.
     */
    public static String getSharedExternalId(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_EXTERNAL_ID, "");
        }
        return "";
    }

    public static void setNotificationChannelName(String channelName, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_NOTIFICATION_CHANNEL_NAME, channelName);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when unset but null when the context check fails, so callers must
     * handle both.
     */
    public static String getNotificationChannelName(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_NOTIFICATION_CHANNEL_NAME, "");
        }
        return null;
    }

    /**
     * Returns whatever setNewIntent last stored in this process, or null if nothing has been
     * stored since the process started.
     */
    public static Intent getNewIntent() {
        return newIntent;
    }

    /**
     * Overwrites the single shared slot; the previous intent is dropped and there is no queue.
     */
    public static void setNewIntent(Intent newIntent) {
        SharedPrefUtils.newIntent = newIntent;
    }

    /**
     * Chooses the preferences through PushConnector.appContextHolder first: if the holder is set
     * and its context passes checkContext, that context is used, otherwise the caller's context is
     * tried. If neither passes, nothing is written. Both contexts open the file by the same name,
     * so the choice only decides which context has to be usable.
     */
    public static void setSharedUserId(Context context, String id) {
        SharedPreferences sharedPrefs = null;
        Context appContext = null;
        // If the holder is null or get() yields null, checkContext rejects the null context and
        // the argument is tried instead.
        if(PushConnector.appContextHolder != null){
            appContext = PushConnector.appContextHolder.get();
        }
        if(checkContext(appContext)){
            sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        else if(checkContext(context)){
            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        if(sharedPrefs != null){
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_USER_ID, id);
            editor.apply();
        }
    }

    /**
     * Same context choice as setSharedUserId; returns the empty string when unset or when neither
     * context passes checkContext.
     */
    public static String getSharedUserId(Context context) {
        SharedPreferences sharedPrefs = null;
        Context appContext = null;
        if(PushConnector.appContextHolder != null){
            appContext = PushConnector.appContextHolder.get();
        }
        if(checkContext(appContext)){
            sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        else if(checkContext(context)){
            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        if(sharedPrefs != null){
            return sharedPrefs.getString(SHARED_USER_ID, "");
        }
        return "";
    }

    /**
     * Same context choice as setSharedUserId, storing under the temp id key instead.
     */
    public static void setSharedTempId(Context context, String id) {
        SharedPreferences sharedPrefs = null;
        Context appContext = null;
        if(PushConnector.appContextHolder != null){
            appContext = PushConnector.appContextHolder.get();
        }
        if(checkContext(appContext)){
            sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        else if(checkContext(context)){
            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        if(sharedPrefs != null){
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_TEMP_ID, id);
            editor.apply();
        }
    }

    /**
     * Same context choice as getSharedUserId; the empty string stands for unset or for neither
     * context passing.
     */
    public static String getSharedTempId(Context context) {
        SharedPreferences sharedPrefs = null;
        Context appContext = null;
        if(PushConnector.appContextHolder != null){
            appContext = PushConnector.appContextHolder.get();
        }
        if(checkContext(appContext)){
            sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        else if(checkContext(context)){
            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        if(sharedPrefs != null){
            return sharedPrefs.getString(SHARED_TEMP_ID, "");
        }
        return "";
    }

    /**
     * The id written here is compared with the shared user id by setInboxMessages before it stores
     * inbox messages.
     */
    public static void setSharedCurrentUser(Context context, String id) {
        SharedPreferences sharedPrefs = null;
        Context appContext = null;
        if(PushConnector.appContextHolder != null){
            appContext = PushConnector.appContextHolder.get();
        }
        if(checkContext(appContext)){
            sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        else if(checkContext(context)){
            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        if(sharedPrefs != null){
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_CURRENT_ID, id);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when unset or when neither context passes; setInboxMessages calls
     * equals directly on this result.
     */
    public static String getCurrentUser(Context context) {
        SharedPreferences sharedPrefs = null;
        Context appContext = null;
        if(PushConnector.appContextHolder != null){
            appContext = PushConnector.appContextHolder.get();
        }
        if(checkContext(appContext)){
            sharedPrefs = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        else if(checkContext(context)){
            sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        if(sharedPrefs != null){
            return sharedPrefs.getString(SHARED_CURRENT_ID, "");
        }
        return "";
    }

    public static void setInboxFullscreen(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_INBOX_FULLSCREEN, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored.
     */
    public static boolean getInboxFullscreen(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_INBOX_FULLSCREEN, false);
        }
        return false;
    }

    public static void setNotificationSoundChannels(String soundChannels, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_NOTIFICATION_SOUNDS, soundChannels);
            editor.apply();
        }
    }

    /**
     * The sound channel description is stored as one string and returned unparsed, null when
     * unset.
     */
    public static String getNotificationSoundChannels(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_NOTIFICATION_SOUNDS, null);
        }
        return null;
    }

    public static void setOwnNotificationChannel(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_USING_OWN_NOTIFICATION_CHANNEL, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored; the two channel ids below are kept whether this flag is
     * on or off.
     */
    public static boolean getOwnNotificationChannel(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_USING_OWN_NOTIFICATION_CHANNEL, false);
        }
        return false;
    }

    public static void setOwnDefaultChannel(String defaultChannelId, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_OWN_DEFAULT_CHANNEL, defaultChannelId);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when no default channel id has been stored.
     */
    public static String getOwnDefaultChannel(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_OWN_DEFAULT_CHANNEL, "");
        }
        return "";
    }

    public static void setOwnPriorityChannel(String priorityChannelId, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_OWN_PRIORITY_CHANNEL, priorityChannelId);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when no priority channel id has been stored.
     */
    public static String getOwnPriorityChannel(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_OWN_PRIORITY_CHANNEL, "");
        }
        return "";
    }

    public static void setDefaultGeoXMPP(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_DEFAULT_GEO_XMPP, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored; independent of the beacon flag below.
     */
    public static boolean getDefaultGeoXMPP(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_DEFAULT_GEO_XMPP, false);
        }
        return false;
    }

    public static void setDefaultBeaconXMPP(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_DEFAULT_BEACON_XMPP, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored, and false when the context check fails.
     */
    public static boolean getDefaultBeaconXMPP(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_DEFAULT_BEACON_XMPP, false);
        }
        return false;
    }

    public static void setFileLogsEnabled(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_FILE_LOGS_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored.
     */
    public static boolean getFileLogsEnabled(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_FILE_LOGS_ENABLED, false);
        }
        return false;
    }

    public static void setFallbackLocations(String fallbackLocations, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_FALLBACK_LOCATIONS, fallbackLocations);
            editor.apply();
        }
    }

    /**
     * Returns null when unset; the stored text is not parsed here.
     */
    public static String getFallbackLocations(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_FALLBACK_LOCATIONS, null);
        }
        return null;
    }

    /**
     * Serialises the array with toString, so the argument must not be null, and later changes to
     * the array object do not reach the stored text.
     */
    public static void setLatestNotifications(JSONArray latestNotifications, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_LATEST_NOTIFICATIONS, latestNotifications.toString());
            editor.apply();
        }
    }

    /**
     * Any exception while reading or parsing, such as stored text that is not a JSON array, is
     * caught and gives a new empty array; every path returns an array, never null.
     */
    public static JSONArray getLatestNotifications(Context context) {
        try{
            if(checkContext(context)){
                final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                return new JSONArray(sharedPrefs.getString(SHARED_LATEST_NOTIFICATIONS, null));
            }
        }
        catch (Exception e){
            return new JSONArray();
        }
        return new JSONArray();
    }

    public static void setPushdeliveryReceipts(boolean enabled, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(SHARED_ENABLE_DELIVERY_RECEIPTS, enabled);
            editor.apply();
        }
    }

    /**
     * The try wraps a plain boolean read, so any exception from it, for example a non-boolean
     * value under this key, also gives false, the same as unset or a failed context check.
     */
    public static boolean getPushDeliveryReceipts(Context context){
        try{
            if(checkContext(context)){
                final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                return sharedPref.getBoolean(SHARED_ENABLE_DELIVERY_RECEIPTS, false);
            }
        }
        catch (Exception e){
            return false;
        }
        return false;
    }

    public static void setPushdeliveryReceiptsCustomEndpoint(String endpoint, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM, endpoint);
            editor.apply();
        }
    }

    /**
     * Returns the empty string when unset, when the context check fails, or when reading the key
     * throws.
     */
    public static String getPushDeliveryReceiptsCustomEndpoint(Context context){
        try{
            if(checkContext(context)){
                final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                return sharedPref.getString(SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM, "");
            }
        }
        catch (Exception e){
            return "";
        }
        return "";
    }

    public static void setPushRSAPrivate(String private_key, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_PUSH_PRIVATE, private_key);
            editor.apply();
        }
    }

    /**
     * Returns the stored private key text unchanged, or null when unset or when the context check
     * fails.
     */
    public static String getPushRSAPrivate(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_PUSH_PRIVATE, null);
        }
        return null;
    }

    public static void setPushRsaPublic(String public_key, Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(SHARED_PUSH_PUBLIC, public_key);
            editor.apply();
        }
    }

    /**
     * Returns the stored public key text unchanged, or null when unset or when the context check
     * fails.
     */
    public static String getPushRSAPublic(Context context){
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getString(SHARED_PUSH_PUBLIC, null);
        }
        return null;
    }

    public static void setEncryptedMessagesEnabled(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_ENCRYPTED_MESSAGES_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored.
     */
    public static boolean getEncryptedMessagesEnabled(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_ENCRYPTED_MESSAGES_ENABLED, false);
        }
        return false;
    }

    public static void setNotificationBadgeEnabled(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_NOTIFICATION_BADGE, enabled);
            editor.apply();
        }
    }

    /**
     * Reads the value stored under the DOTS key text; false until set.
     */
    public static boolean getNotificationBadgeEnabled(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_NOTIFICATION_BADGE, false);
        }
        return false;
    }

    public static void setRequestedFirstNotification(boolean enabled, Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHARED_NOTIFICATION_REQUESTED, enabled);
            editor.apply();
        }
    }

    /**
     * Returns false until true is stored, and false when the context check fails.
     */
    public static boolean getRequestedFirstNotification(Context context) {
        if(checkContext(context)){
            final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPrefs.getBoolean(SHARED_NOTIFICATION_REQUESTED, false);
        }
        return false;
    }
}
