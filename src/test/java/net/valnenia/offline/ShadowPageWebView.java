package net.valnenia.offline;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a WebView shadow whose page keeps its localStorage in a map and answers each of
 * the activity's getItem/setItem scripts from it, as index.html would.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    /**
     * Only the single-quoted form with a word-character key matches. The value is captured
     * greedily up to the final "')". Any other script runs unanswered.
     */
    private static final Pattern STORAGE = Pattern.compile("window\\.localStorage\\.(getItem|setItem)\\('(\\w+)'(?:,'(.*)')?\\)");
    final Map<String, String> localStorage = new HashMap<>();
    @RealObject WebView web;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super keeps the base shadow's record of evaluated scripts.
        super.evaluateJavascript(script, callback);
        Matcher m = STORAGE.matcher(script);
        if (!m.matches()) return;
        // A setItem with no value stores null under the key.
        if (m.group(1).equals("setItem")) localStorage.put(m.group(2), m.group(3));
        else if (callback != null) {
            String value = localStorage.get(m.group(2));
            // The callback gets the JSON form: a missing key is "null" and a value is wrapped in
            // double quotes.
            callback.onReceiveValue(value == null ? "null" : "\"" + value + "\"");
        }
    }

    /** Finishes the page load as the WebView does, which hands it to the activity's WebViewClient. */
    void finishLoad() {
        // The load is finished with the URL the activity loaded last.
        getWebViewClient().onPageFinished(web, getLastLoadedUrl());
    }
}
