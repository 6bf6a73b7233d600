package ie.nordavex.extremepush.network;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogErrorMessage;
import static ie.nordavex.extremepush.util.LogEventsUtils.sendLogTextMessage;

/**
 * Logs a server answer under the caller's tag, a failure prefixed with failureText. Subclasses
 * that use the answer override onAnswer.
 */
public class LogResponseHandler extends TextHttpResponseHandler {

    private final String tag;

    private final String failureText;

    public LogResponseHandler(String tag, String failureText) {
        this.tag = tag;
        this.failureText = failureText;
    }

    /**
     * Logs the answer, then hands it, read as a JSON object, to onAnswer.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // The answer is logged before it is parsed, so an answer that is not JSON still shows in
        // the log.
        sendLogTextMessage(tag, responseString);
        try {
            // A JSONException thrown by onAnswer lands in this catch too, and is logged as an
            // unexpected answer.
            onAnswer(new JSONObject(responseString));
        } catch (JSONException e) {
            sendLogErrorMessage(tag, "Unexpected answer: " + responseString, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A null responseString prints as "null".
        sendLogErrorMessage(tag, failureText + " " + statusCode + " " + responseString, throwable);
    }

    /**
     * What to do with a successful answer; nothing here.
     */
    protected void onAnswer(JSONObject answer) throws JSONException {
    }
}
