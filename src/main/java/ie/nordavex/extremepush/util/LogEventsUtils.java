package ie.nordavex.extremepush.util;

import android.content.Context;
import android.util.Log;

import ie.nordavex.extremepush.PushConnector;

/**
 * Writes the SDK's log lines to android.util.Log. Text messages are written only while logs are
 * enabled for the app started through PushConnector; errors are always written.
 */
public class LogEventsUtils {

    /**
     * The app context is taken from PushConnector, never null, because SharedPrefUtils logs
     * through this class when it is handed a null context.
     */
    public static void sendLogTextMessage(String tag, String message) {
        // Before PushConnector has set its holder, or while it yields no context, text lines are
        // dropped.
        Context context = PushConnector.appContextHolder == null ? null : PushConnector.appContextHolder.get();
        if (context != null && SharedPrefUtils.getLogsEnabled(context)) {
            // String.valueOf turns a null message into "null"; android.util.Log throws on a null
            // message.
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void sendLogErrorMessage(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void sendLogErrorMessage(String tag, Throwable error) {
        // The error's toString is the message line, and its stack trace follows.
        Log.e(tag, String.valueOf(error), error);
    }

    public static void sendLogErrorMessage(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
