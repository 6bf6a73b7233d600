package ie.nordavex.extremepush.network;

import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.SavedConfiguration;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogErrorMessage;
import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * Handles the registration answer: stores the server's device id, empties the baseline of the
 * fields the registration did not send (registerOnServer seeded the others),
 * releases the requests held until registration and sends the first device update. On failure
 * the requests stay held.
 */
public class RegisterOnServerHandler extends TextHttpResponseHandler {

    private static final String TAG = "RegisterOnServerHandler";

    private final Context context;

    public RegisterOnServerHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        try {
            // Without "device_id" nothing below runs: no id is stored, registration stays off and
            // no update is sent.
            String deviceId = new JSONObject(responseString).getString("device_id");
            // The id is stored first because RequestBuilder.build reads the stored id, so the
            // requests released below carry it.
            SharedPrefUtils.setServerDeviceId(context, deviceId);
            sendLogTextMessage(TAG, "Registered with device id " + deviceId);
            // The baseline is emptied before updateDevice, so that first update already compares
            // against the emptied values.
            forgetReportedFields();
            // Set before updateDevice, so that update is not itself held like the requests made
            // before registration.
            ConnectionManager.getInstance().setRegistered(true);
            ConnectionManager.getInstance().updateDevice(context);
        } catch (JSONException e) {
            sendLogErrorMessage(TAG, "Registration answer without device id: " + responseString, e);
        }
    }

    /**
     * A new device id is a new device on the server, which knows none of its fields: the baseline
     * of the fields saveDefaultValues does not seed is emptied, so the first update reports them
     * again (after a 401 as at the first registration).
     */
    private void forgetReportedFields() {
        SavedConfiguration.setSavedToken(context, "");
        SavedConfiguration.setSavedGeocode(context, "");
        SavedConfiguration.setSavedSubscriptionStatus(context, "");
        SavedConfiguration.setSavedUserId(context, "");
        SavedConfiguration.setSavedSenderId(context, "");
        SavedConfiguration.setSavedRSAPublicKey(context, "");
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        sendLogErrorMessage(TAG, "Registration failed (" + statusCode + "): " + responseString, throwable);
    }
}
