/*
 * Detects which device and user properties differ from the copies last stored in
 * SavedConfiguration, and writes accepted values back. getChangedFields reads each current value
 * from the system, from SharedPrefUtils or from constants, and compares it with its saved copy. It
 * returns a map from field key to current value for the fields that differ. saveChangedFields
 * takes such a map and stores each value through the SavedConfiguration setter that matches its
 * key. saveDefaultValues seeds some of the saved copies from the current device state and blanks a
 * few others.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FingerPrintManager {

    // DELTA fields
    private static final String TOKEN = "token";
    /**
     * Each key here is both a change-map key and a switch label in saveChangedFields; a key added
     * here also needs a case there, or its value is never stored.
     */
    private static final String NAME = "name";
    private static final String USERAGENT = "user_agent";
    private static final String REFERRER = "referrer";
    private static final String SUBSCRIPTION = "subscription";

    private static final String BUNDLE_VERSION = "bundle_version";
    private static final String COUNTRY = "country";
    private static final String TIMEZONE = "timezone";
    private static final String LANGUAGE = "language";
    private static final String CARRIER_NAME = "carrier_name";
    private static final String ADID = "device_adid";
    private static final String EXTERNAL_ID = "external_id";
    private static final String USER_ID = "user_id";
    private static final String DEVICE_OS = "device_os";
    private static final String DEVICE_ID = "device_id";
    private static final String LIB_VERSION = "lib_version";
    private static final String XP_DEVICE_ID = "xp_device_id";
    private static final String XP_SENDER_ID = "push_sender_id";
    private static final String RSA_PUBLIC_KEY = "push_keys";




    /**
     * The saved getters must return non-null values, because equals is called on the saved side. A
     * null current value never equals a saved string, so it goes into the map as a null value.
     * Empty current strings are reported like any other value, except for the last three fields,
     * which skip null or empty values.
     */
    public static  Map<String, String> getChangedFields(Context context) {
        Map<String, String> changeMap = new HashMap<>();

        String savedToken = SavedConfiguration.getSavedToken(context);
        String currentToken = SharedPrefUtils.getRegistrationId(context);
        if (!savedToken.equals(currentToken)) {
            changeMap.put(TOKEN, currentToken);
        }

        String savedAndroidName = SavedConfiguration.getSavedAndroidName(context);
        String currentAndroidName = android.os.Build.BRAND;
        if (!savedAndroidName.equals(currentAndroidName)) {
            changeMap.put(NAME, currentAndroidName);
        }

        String savedAndroidID = SavedConfiguration.getSavedAndroidID(context);
        // The Secure ANDROID_ID is stored under the device_id key; XP_DEVICE_ID is a separate id
        // read from SharedPrefUtils.getServerDeviceId.
        String currentAndroidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (!savedAndroidID.equals(currentAndroidID)) {
            changeMap.put(DEVICE_ID, currentAndroidID);
        }

        String savedDeviceOS = SavedConfiguration.getSavedDeviceOS(context);
        String currentDeviceOS = Build.VERSION.RELEASE;
        if (!savedDeviceOS.equals(currentDeviceOS)) {
            changeMap.put(DEVICE_OS, currentDeviceOS);
        }

        String savedGeocode = SavedConfiguration.getSavedGeocode(context);
        String currentGeocode = SharedPrefUtils.getGeocode(context);

        // An empty stored geocode falls back to the country from GeocodeUtils, so the comparison
        // uses that fallback rather than an empty string; getGeocode must not return null.
        if(currentGeocode.isEmpty()) {
            currentGeocode = GeocodeUtils.getUserCountry(context);
        }


        if (!savedGeocode.equals(currentGeocode)) {
            changeMap.put(COUNTRY, currentGeocode);
        }


        TelephonyManager telman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String savedCarrierName = SavedConfiguration.getSavedCarrierName(context);
        String currentSimOperatorName = telman.getSimOperatorName();
        String currentNetworkOperatorName = telman.getNetworkOperatorName();
        // The SIM operator name wins, and the network operator name is used only when the SIM name
        // is null or empty. If both are null or empty, no carrier entry is made, even when a saved
        // name exists. Example: SIM "", network "N1", saved "N1" gives no entry.
        if((currentSimOperatorName != null && !currentSimOperatorName.equals(""))) {
            if (!savedCarrierName.equals(currentSimOperatorName)) {
                changeMap.put(CARRIER_NAME, currentSimOperatorName);
            }
        }
        else if ((currentNetworkOperatorName != null && !currentNetworkOperatorName.equals(""))){
            if (!savedCarrierName.equals(currentNetworkOperatorName)) {
                changeMap.put(CARRIER_NAME, currentNetworkOperatorName);
            }
        }


        String savedTimeZone = SavedConfiguration.getSavedTimeZone(context);
        String currentTimeZone = TimeUtils.getUtcTimeZone();
        if (!savedTimeZone.equals(currentTimeZone)) {
            changeMap.put(TIMEZONE, currentTimeZone);
        }

        String savedVersionName = SavedConfiguration.getSavedVersionName(context);
        // Stays null when there is no PackageManager and becomes "none" when the package lookup
        // fails. Otherwise it is versionName, a space and versionCode, e.g. "2.1" and 45 give "2.1
        // 45".
        String currentVersionName = null;
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            currentVersionName = "none";
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                currentVersionName = info.versionName + " " + info.versionCode;
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // Do nothing
            }
        }

        // A null version name never equals the saved one, so BUNDLE_VERSION is then reported with
        // a null value.
        if (!savedVersionName.equals(currentVersionName)) {
            changeMap.put(BUNDLE_VERSION, currentVersionName);
        }


        String savedLibVersion = SavedConfiguration.getSavedLibraryVersion(context);
        // Reported whenever the saved library version differs from the built-in constant.
        if (!savedLibVersion.equals(LibVersion.VER)) {
            changeMap.put(LIB_VERSION, LibVersion.VER);
        }

        String savedLanguage = SavedConfiguration.getSavedLanguage(context);
        String currentLanguage = Locale.getDefault().getLanguage();
        if (!savedLanguage.equals(currentLanguage)) {
            changeMap.put(LANGUAGE, currentLanguage);
        }

        String userAgent = SavedConfiguration.getSavedUserAgent(context);
        String sharedUserAgent = SharedPrefUtils.getUserAgent(context);
        if (!userAgent.equals(sharedUserAgent)) {
            changeMap.put(USERAGENT, sharedUserAgent);
        }

        // Ad ID and referrer are compared only while attributions are enabled; otherwise neither
        // key appears, whatever their saved values are.
        if(SharedPrefUtils.getAttributionsEnabled(context)) {
            String savedADID = SavedConfiguration.getSavedAdID(context);
            String sharedADID = SharedPrefUtils.getAdID(context);
            if (!savedADID.equals(sharedADID)) {
                changeMap.put(ADID, sharedADID);
            }


            String savedReferrer = SavedConfiguration.getSavedReferrer(context);
            String sharedReferrer = SharedPrefUtils.getReferrer(context);
            if (!savedReferrer.equals(sharedReferrer)) {
                changeMap.put(REFERRER, sharedReferrer);
            }
        }

        String savedSubscriptionStatus = SavedConfiguration.getSavedSubscriptionStatus(context);
        String sharedSubscriptionStatus = SharedPrefUtils.getSubscriptionStatus(context);
        if(!savedSubscriptionStatus.equals(sharedSubscriptionStatus)) {
            changeMap.put(SUBSCRIPTION, sharedSubscriptionStatus);
        }

        String savedExternalId = SavedConfiguration.getSavedExternalId(context);
        String sharedExternalId = SharedPrefUtils.getSharedExternalId(context);
        if(!savedExternalId.equals(sharedExternalId)) {
            changeMap.put(EXTERNAL_ID, sharedExternalId);
        }

        String savedUserId = SavedConfiguration.getSavedUserId(context);
        String sharedUserId = SharedPrefUtils.getSharedUserId(context);
        if(!savedUserId.equals(sharedUserId)) {
            changeMap.put(USER_ID, sharedUserId);
        }

        String savedDeviceId = SavedConfiguration.getSharedSavedDeviceId(context);
        String sharedDeviceId = SharedPrefUtils.getServerDeviceId(context);
        // Unlike the fields above, the server device id, the sender id and the RSA key are
        // reported only when the current value is non-null and non-empty, so clearing one of them
        // is never reported.
        if(!savedDeviceId.equals(sharedDeviceId) && sharedDeviceId != null && !sharedDeviceId.equals("")) {
            changeMap.put(XP_DEVICE_ID, sharedDeviceId);
        }

        String savedSenderId = SavedConfiguration.getSharedSavedSenderId(context);
        String sharedSenderId = SharedPrefUtils.getSenderId(context);
        if(!savedSenderId.equals(sharedSenderId) && sharedSenderId != null && !sharedSenderId.equals("")) {
            changeMap.put(XP_SENDER_ID, sharedSenderId);
        }


        String savedPublicKey = SavedConfiguration.getSharedSavedRsaPublicKey(context);
        String sharedPublicKey = SharedPrefUtils.getPushRSAPublic(context);
        if(!savedPublicKey.equals(sharedPublicKey) && sharedPublicKey != null && !sharedPublicKey.equals("")) {
            changeMap.put(RSA_PUBLIC_KEY, sharedPublicKey);
        }



        return changeMap;



    }

    public static void saveChangedFields(Context context, Map<String, String> changedMap) {
        // Keys must be non-null, because switching on a null String throws NullPointerException.
        // Keys with no matching case are ignored.
        for(String key: changedMap.keySet()) {
            switch(key) {
                case TOKEN:
                    SavedConfiguration.setSavedToken(context, changedMap.get(key));
                    break;
                case NAME:
                    SavedConfiguration.setSavedAndroidName(context, changedMap.get(key));
                    break;
                case BUNDLE_VERSION:
                    SavedConfiguration.setSavedVersionName(context, changedMap.get(key));
                    break;
                case COUNTRY:
                    SavedConfiguration.setSavedGeocode(context, changedMap.get(key));
                    break;
                case TIMEZONE:
                    SavedConfiguration.setSavedTimeZone(context, changedMap.get(key));
                    break;
                case LANGUAGE:
                    SavedConfiguration.setSavedLanguage(context, changedMap.get(key));
                    break;
                case USERAGENT:
                    SavedConfiguration.setSavedUserAgent(context, changedMap.get(key));
                    break;
                case ADID:
                    // The attributions flag is read again here. An ad ID or referrer collected
                    // while attributions were enabled is dropped if they were turned off before
                    // saving.
                    if (SharedPrefUtils.getAttributionsEnabled(context)) {
                        SavedConfiguration.setSavedAdID(context, changedMap.get(key));
                    }
                    break;
                case REFERRER:
                    if (SharedPrefUtils.getAttributionsEnabled(context)) {
                        SavedConfiguration.setSavedReferrer(context, changedMap.get(key));
                    }
                    break;
                case SUBSCRIPTION:
                    SavedConfiguration.setSavedSubscriptionStatus(context, changedMap.get(key));
                    break;
                case EXTERNAL_ID:
                    SavedConfiguration.setSavedExternalId(context, changedMap.get(key));
                    break;
                case USER_ID:
                    SavedConfiguration.setSavedUserId(context, changedMap.get(key));
                    break;
                // device_id holds the Android ID, so it goes to the Android-ID setter, not to
                // setSavedDeviceId.
                case DEVICE_ID:
                    SavedConfiguration.setSavedAndroidID(context, changedMap.get(key));
                    break;
                case DEVICE_OS:
                    SavedConfiguration.setSavedDeviceOS(context, changedMap.get(key));
                    break;
                case CARRIER_NAME:
                    SavedConfiguration.setSavedCarrierName(context, changedMap.get(key));
                    break;
                case LIB_VERSION:
                    SavedConfiguration.setSavedLibraryVersion(context, changedMap.get(key));
                    break;
                case XP_DEVICE_ID:
                    SavedConfiguration.setSavedDeviceId(context, changedMap.get(key));
                    break;
                case XP_SENDER_ID:
                    SavedConfiguration.setSavedSenderId(context, changedMap.get(key));
                    break;
                case RSA_PUBLIC_KEY:
                    SavedConfiguration.setSavedRSAPublicKey(context, changedMap.get(key));
                    break;

            }
        }
    }

    /**
     * The token, geocode, subscription, user ID, server device id, sender id and RSA key are not
     * set here.
     */
    public static void saveDefaultValues(Context context) {
        SavedConfiguration.setSavedDeviceOS(context, Build.VERSION.RELEASE);
        SavedConfiguration.setSavedAndroidID(context, Settings.Secure.getString(context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        SavedConfiguration.setSavedAndroidName(context, android.os.Build.BRAND);
        // Only the SIM operator name is stored, without the network-name fallback used in
        // getChangedFields. With an empty SIM name and a non-empty network name, that fallback
        // name will differ from what is seeded here.
        SavedConfiguration.setSavedCarrierName(context, ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName());
        SavedConfiguration.setSavedTimeZone(context, TimeUtils.getUtcTimeZone());
        // Same derivation as in getChangedFields, so both sides build the version string in the
        // same "name code" form.
        String currentVersionName = null;
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            currentVersionName = "none";
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                currentVersionName = info.versionName + " " + info.versionCode;
            } catch ( PackageManager.NameNotFoundException nameNotFoundException) {
                // Do nothing
            }
        }

        SavedConfiguration.setSavedVersionName(context, currentVersionName);
        SavedConfiguration.setSavedLibraryVersion(context, LibVersion.VER);
        SavedConfiguration.setSavedLanguage(context, Locale.getDefault().getLanguage());
        // Ad ID, referrer, user agent and external ID are seeded as empty strings rather than from
        // their current values.
        SavedConfiguration.setSavedAdID(context, "");
        SavedConfiguration.setSavedReferrer(context, "");
        SavedConfiguration.setSavedUserAgent(context, "");
        SavedConfiguration.setSavedExternalId(context, "");




    }

}
