package ie.nordavex.extremepush.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Country helpers for the device fingerprint.
 */
public class GeocodeUtils {

    /**
     * The user's country as a lower-case ISO 3166 code ("ie"): the SIM's country, else the
     * network's, else the default locale's; "" when none is known, never null.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getSimCountryIso();
        // The SIM's country is empty without a SIM, so the network's is tried next.
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            // The locale may have no country either; the empty string is then returned as it is.
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps lower-casing independent of the device locale, which may not map letters
        // the usual way.
        return country.toLowerCase(Locale.US);
    }
}
