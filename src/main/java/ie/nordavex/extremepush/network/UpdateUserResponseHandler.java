package ie.nordavex.extremepush.network;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Tells the app's callback (may be null) how a user update went, as a profile import does, then
 * lets the next queued device update start, as UpdateUserTask does when it sends nothing.
 */
public class UpdateUserResponseHandler extends ImportUserResponseHandler {

    private static final String TAG = "UpdateUserResponseHandler";

    public UpdateUserResponseHandler(XPCallbackHandler callback) {
        super(TAG, "User update failed:", callback);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // super runs first, so the app's callback hears the result before the next device update
        // starts.
        super.onSuccess(statusCode, headers, responseString);
        DeviceUpdateHandler.releaseUpdateChain();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        // The chain is released on failure too, so one failed user update does not hold back later
        // device updates.
        DeviceUpdateHandler.releaseUpdateChain();
    }
}
