package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Shows the "extras_url" page of a message in a WebView.
 */
public class WebViewActivity extends Activity {

    private static final String TAG = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("extras_url");
        LogEventsUtils.sendLogTextMessage(TAG, "Opening " + url);
        WebView webView = new WebView(this);
        // Links followed in the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Loaded after the client is set, so redirects of the first page also stay in this view.
        webView.loadUrl(url);
    }
}
