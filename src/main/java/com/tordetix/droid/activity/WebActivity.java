/*
 * Shows one web page in a WebView placed inside a LinearLayout, with JavaScript enabled. The
 * address comes from the "url" intent extra, and WebActivityClient keeps followed links inside
 * this view.
 */
package com.tordetix.droid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the intent carries no "url" extra.
        String url = getIntent().getStringExtra("url");
        LinearLayout layout = new LinearLayout(this);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebActivityClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        layout.addView(webView);
        setContentView(layout);
    }
}
