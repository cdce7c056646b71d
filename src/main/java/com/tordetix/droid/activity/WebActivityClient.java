/*
 * Supplies the WebViewClient for WebActivity.
 */
package com.tordetix.droid.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebActivityClient extends WebViewClient {
    final WebActivity activity;

    WebActivityClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every clicked link itself.
        return false;
    }
}
