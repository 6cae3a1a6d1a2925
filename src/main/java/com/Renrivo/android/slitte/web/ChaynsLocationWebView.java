package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

/**
 * The web view of a site, with JavaScript, DOM storage and geolocation on.
 */
public class ChaynsLocationWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public ChaynsLocationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(true);
    }

    public void loadUrl(String url, Map<String, String> headers, String siteId, boolean forceSelectLocation) {
        loadUrl(url, headers);
    }

    public class ChaynsLocationWebChromeClient extends WebChromeClient {
    }
}
