package ie.nordavex.extremepush.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.UrlUtils;

import org.json.JSONObject;

/**
 * Logs like LogResponseHandler and shows the message an answer holds (an event or a location hit
 * can bring one). The notification is made on the main thread, as UrlUtils runs AsyncTasks.
 */
public class ResponseMessageHandler extends LogResponseHandler {

    private final Context context;

    public ResponseMessageHandler(Context context, String tag, String failureText) {
        super(tag, failureText);
        this.context = context;
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        JSONObject json = answer.optJSONObject("message");
        // An answer without a "message" object shows nothing.
        if (json == null) return;
        // The message is parsed on the calling thread. Only the showing step moves to the main
        // thread.
        final Message message = ResponseParser.parseMessage(json);
        // post does not wait: onAnswer returns before the notification is made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UrlUtils.checkCarousel(message, null, context);
            }
        });
    }
}
