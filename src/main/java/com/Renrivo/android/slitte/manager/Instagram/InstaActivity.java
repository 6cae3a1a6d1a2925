/*
 * Shows a login page in a WebView and captures the authorization code from its redirect. onCreate
 * reads the start URL from the INSTA_URL_EXTERN extra. It then styles the action bar, back arrow
 * and status bar, and loads the URL with JavaScript enabled. OAuthWebViewClient checks each
 * navigation. When the navigation's authority matches that of LoginManager.REDIRECT_URL and it
 * carries a non-empty code query parameter, the code is posted on the EventBus as an
 * OnInstaLoggedInEvent and the activity finishes. Other navigations load normally, and the home
 * button finishes the activity without posting anything.
 */
package com.Renrivo.android.slitte.manager.Instagram;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.renrivo.utilities.logger.Log;

/**
 * Activity to create a Webview for the authentication to the Instagram-Server
 */
public class InstaActivity extends AppCompatActivity {

    private WebView mWebView;
    /**
     * Intent extra key under which the caller passes the full URL to open.
     */
    public static final String INSTA_URL_EXTERN = "INSTA_URL_EXTERN";

    public static final String TAG = InstaActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_insta);

        String url = null;

        Intent intent = getIntent();

        // The extra holds the full authorization URL to load. Without it, url stays null and
        // loadUrl receives null.
        if (intent != null && intent.hasExtra(INSTA_URL_EXTERN)) {
            url = intent.getStringExtra(INSTA_URL_EXTERN);
        }

        if(this.getSupportActionBar() != null){
            // The action bar and the status bar get the same light color, which the light
            // status-bar flag further down relies on.
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F9F9F9")));
            Spannable text = new SpannableString(this.getSupportActionBar().getTitle());
            text.setSpan(new ForegroundColorSpan(ColorManager.getINSTANCE().getMenuActiveIcon()), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            this.getSupportActionBar().setTitle("");
        }

        Drawable backDrawable = getResources().getDrawable(R.drawable.ic_arrow_back);
        // When isChaynsApp holds, the back arrow takes the default scheme color; otherwise it
        // takes the ColorManager menu icon color. SRC_ATOP keeps the icon's shape and replaces its
        // color.
        if(SlitteApp.isChaynsApp()){
            backDrawable.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
        } else {
            backDrawable.setColorFilter(ColorManager.getINSTANCE().getMenuActiveIcon(), PorterDuff.Mode.SRC_ATOP);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(backDrawable);
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.setStatusBarColor(Color.parseColor("#F9F9F9"));
        }

        final View mDecorView = this.findViewById(android.R.id.content);
        // The light status-bar flag gives dark status-bar icons, so they stay readable on the
        // light bar color set above.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);



        mWebView = findViewById(R.id.instaWebview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Setting the client before loadUrl makes the first navigation, including an immediate
        // redirect, pass through the code check.
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");
        int sel = item.getItemId();
        // Home closes the page without posting an event, so listeners get no login event for a
        // dismissed page; super still gets the item afterwards.
        if(sel == android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subclass of WebviewClient to make a response to the authorizing Url for the Instagram credentials
     */
    private class OAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);

                String redirectUrl = LoginManager.REDIRECT_URL;
                String uriDomain = uri.getAuthority();
                String redirectDomain = Uri.parse(redirectUrl).getAuthority();

                // Only the authority (host and port) is compared, so scheme and path are ignored.
                // For example, with a redirect URL on host H, a navigation to H on another path
                // with code=ab7 matches, and ab7 is posted.
                if (uriDomain != null && uriDomain.equals(redirectDomain)) {
                    String code = uri.getQueryParameter("code");
                    if (code != null && !TextUtils.isEmpty(code)) {
                        // post our event with the received code
                        EventBus.getInstance().post(new OnInstaLoggedInEvent(code));
                        // close activity afterwards
                        InstaActivity.this.finish();

                        // True tells the WebView not to load the redirect page itself.
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing is printed and falls through to false, so the page
                // loads as usual.
                e.printStackTrace();
            }
            // False hands the URL back to the WebView to load, as for every navigation that does
            // not match.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
        }
    }

    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
}
