package ie.nordavex.extremepush.util;

/**
 * The app's callback for a user update or import: told the server's answer on success, or the
 * reason on failure.
 */
public interface XPCallbackHandler {

    void onSuccess(String response);

    void onFailure(String error);
}
