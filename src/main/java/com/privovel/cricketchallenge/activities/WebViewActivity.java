package com.privovel.cricketchallenge.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privovel.cricketchallenge.R;

/**
 * Shows the page of extra "url": a help page from the assets or a web page.
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webview);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The URL from extra "url" is loaded as given. The caller decides whether it names an
        // asset page or a web page.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
