package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Shows the stored inbox HTML, and asks the server for a new one when the stored copy is due for
 * an update.
 */
public class InboxActivity extends Activity {

    private static final String TAG = "InboxActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is kept in a field so each onResume can reload it.
        webView = new WebView(this);
        setContentView(webView);
    }

    /**
     * The stored inbox is shown again each time the activity comes back, so an update fetched
     * meanwhile is seen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The stored url is the base that relative links in the stored HTML resolve against.
        webView.loadDataWithBaseURL(SharedPrefUtils.getInboxUrl(this), SharedPrefUtils.getInboxHtml(this),
                "text/html", "UTF-8", null);
        // Only the stored copy is loaded in this call; an update asked for here appears on a later
        // onResume.
        if (SharedPrefUtils.getInboxHtmlReadyForUpdate(this)) {
            LogEventsUtils.sendLogTextMessage(TAG, "Inbox due for update");
            ConnectionManager.getInstance().getInbox(this);
        }
    }
}
