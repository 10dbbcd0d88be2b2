/*
 * Full-screen activity that shows the page named by the intent's "url" extra in a WebView with
 * JavaScript enabled, and closes itself as soon as it is paused.
 */
package com.zf3.network;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.buongiorno.wrapper.SuperStartActivity;

public class WebViewActivity extends SuperStartActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String url = getIntent().getStringExtra("url");
        // Must come before setContentView, which would otherwise make requestFeature throw.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return true;
            }
        });
        setContentView(webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        finish();
    }
}
