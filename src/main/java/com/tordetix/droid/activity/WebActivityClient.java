package com.tordetix.droid.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebActivityClient extends WebViewClient {
    final WebActivity activity;

    WebActivityClient(WebActivity paramWebActivity) {
        this.activity = paramWebActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString) {
        // Returning false keeps every link inside this WebView instead of another app.
        return false;
    }
}
