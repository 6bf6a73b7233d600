package ie.nordavex.extremepush.network;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Tells the app's callback (may be null) how a user update went, then lets the next queued device
 * update start, as UpdateUserTask does when it sends nothing.
 */
public class UpdateUserResponseHandler extends LogResponseHandler {

    private static final String TAG = "UpdateUserResponseHandler";

    private final XPCallbackHandler callback;

    public UpdateUserResponseHandler(XPCallbackHandler callback) {
        super(TAG, "User update failed:");
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        super.onSuccess(statusCode, headers, responseString);
        if (callback != null) callback.onSuccess(responseString);
        releaseUpdateChain();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        if (callback != null) callback.onFailure(responseString != null ? responseString : String.valueOf(throwable));
        releaseUpdateChain();
    }

    private void releaseUpdateChain() {
        ConnectionManager.getInstance().setUpdateOngoing(false);
        ConnectionManager.getInstance().processDUpdateQueue();
    }
}
