/*
 * Builds a WebView as the whole content, titles the activity from the intent and loads the given
 * URL with JavaScript enabled.
 */
package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows a web page (extra INTENT_EXTRA_URL_EXTERN) with its title (INTENT_EXTRA_TITLE).
 */
public class WebActivity extends AppCompatActivity {
    private ArrayList<String> fbPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("INTENT_EXTRA_TITLE"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("INTENT_EXTRA_URL_EXTERN"));
    }

    /**
     * The Facebook permissions the page asked for.
     */
    public void setFBPermissions(ArrayList<String> fbPermissions) {
        this.fbPermissions = fbPermissions;
    }
}
