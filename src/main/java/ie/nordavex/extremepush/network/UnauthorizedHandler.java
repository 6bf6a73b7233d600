package ie.nordavex.extremepush.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * Passes every answer on to the wrapped handler. A 401 means the server does not know the stored
 * device id: the id is dropped, the queue is held and the device registers again. Only the first
 * 401 for a given id does this; requests that were in flight with the same id find it already
 * dropped or replaced and register no second device.
 */
public class UnauthorizedHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "UnauthorizedHandler";

    protected final Context context;

    private final AsyncHttpResponseHandler handler;

    /** The device id the request is sent with, read when the request is made. */
    private final String deviceId;

    public UnauthorizedHandler(Context context, AsyncHttpResponseHandler handler) {
        this.context = context;
        this.handler = handler;
        // The id is read when the handler is made, that is, with the request. For example, a
        // request sent with id "A" whose 401 arrives after "B" was stored does not register again.
        this.deviceId = SharedPrefUtils.getServerDeviceId(context);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        handler.onSuccess(statusCode, headers, responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (statusCode == 401 && deviceId.equals(SharedPrefUtils.getServerDeviceId(context))) {
            sendLogTextMessage(TAG, "Device id " + deviceId + " unknown to the server, registering again");
            // The id is cleared before registering, so the registration body has no device_id and
            // later 401s for the old id no longer match.
            SharedPrefUtils.setServerDeviceId(context, "");
            ConnectionManager.getInstance().setRegistered(false);
            // The registration is also wrapped, and its handler reads the id just cleared.
            XtremeRestClient.registerOnServer(context, new UnauthorizedHandler(context, new RegisterOnServerHandler(context)));
        }
        // The wrapped handler always gets the failure, including after a 401 that started a
        // registration.
        handler.onFailure(statusCode, headers, responseBody, error);
    }
}
