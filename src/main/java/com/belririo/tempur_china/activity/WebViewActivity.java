package com.belririo.tempur_china.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the privacy policy that ships in the app's assets.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/privacy.html");
    }
}
