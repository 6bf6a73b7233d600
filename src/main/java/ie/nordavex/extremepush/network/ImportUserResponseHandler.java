/*
 * Adds forwarding to the app's XPCallbackHandler on top of LogResponseHandler's logging of the
 * answer.
 */
package ie.nordavex.extremepush.network;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * Tells the app's callback (may be null) how a profile import went.
 */
public class ImportUserResponseHandler extends LogResponseHandler {

    private static final String TAG = "ImportUserResponseHandler";

    private final XPCallbackHandler callback;

    public ImportUserResponseHandler(XPCallbackHandler callback) {
        this(TAG, "Profile import failed:", callback);
    }

    /**
     * Lets a subclass give its own log tag and failure text while keeping the forwarding.
     */
    protected ImportUserResponseHandler(String tag, String failureText, XPCallbackHandler callback) {
        super(tag, failureText);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // The parent's logging runs before the callback.
        super.onSuccess(statusCode, headers, responseString);
        if (callback != null) callback.onSuccess(responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        // The callback gets the response body, or else the throwable as text; when both are null
        // it gets "null".
        if (callback != null) callback.onFailure(responseString != null ? responseString : String.valueOf(throwable));
    }
}
