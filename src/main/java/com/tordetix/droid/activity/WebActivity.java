package com.tordetix.droid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Expects a "url" extra, as openUrl in MacaqueActivity supplies. JavaScript is enabled
        // before loading so page scripts run.
        String str = getIntent().getStringExtra("url");
        LinearLayout localLinearLayout = new LinearLayout(this);
        WebView localWebView = new WebView(this);
        localWebView.setWebViewClient(new WebActivityClient(this));
        localWebView.getSettings().setJavaScriptEnabled(true);
        localWebView.loadUrl(str);
        localLinearLayout.addView(localWebView);
        setContentView(localLinearLayout);
    }
}
