package com.Renrivo.android.slitte.manager;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A provider's OAuth page in a web view, as InstaActivity has it: the URL comes as the extra named by
 * urlExtra(); a redirect to the redirect host with a code hands the code to onCode and closes the screen,
 * any other URL loads normally.
 */
public abstract class OAuthWebActivity extends AppCompatActivity {

    protected abstract String urlExtra();

    protected abstract void onCode(String code);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // JavaScript is on, so the provider's sign-in page can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                // Only the redirect host (host and port) with a non-empty code is taken. Every
                // other link, including the redirect without a code, loads in the web view.
                if (!Uri.parse(LoginManager.REDIRECT_URL).getAuthority().equals(uri.getAuthority()) || TextUtils.isEmpty(code)) {
                    return false;
                }
                onCode(code);
                // onCode runs before the screen closes.
                finish();
                return true;
            }
        });
        // The URL comes from the extra whose name the subclass gives.
        webView.loadUrl(getIntent().getStringExtra(urlExtra()));
    }
}
