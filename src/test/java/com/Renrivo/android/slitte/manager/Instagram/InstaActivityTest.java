/*
 * Checks that the login web page activity loads the URL from its intent extra and reacts to
 * redirects through its WebViewClient. It takes over a load only when the URL is on the redirect
 * page and carries a code parameter. In that case it posts the code as an OnInstaLoggedInEvent and
 * finishes; a code on another host, or an error on the redirect page, is left for the WebView to
 * load.
 */
package com.Renrivo.android.slitte.manager.Instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Renrivo.android.slitte.LoginTestSupport;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstaActivityTest {

    @Test
    public void redirectWithACodePostsItAndCloses() {
        String url = "https://api.instagram.com/oauth/authorize/?client_id=app&response_type=code";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstaActivity.class).putExtra(InstaActivity.INSTA_URL_EXTERN, url);
        InstaActivity activity = Robolectric.buildActivity(InstaActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.instaWebview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starts collecting bus events; it is stopped in finally so collecting ends even when an
        // assertion fails.
        LoginTestSupport.Events events = new LoginTestSupport.Events();
        try {
            // A code parameter alone is not enough: this URL is not the redirect page, so loading
            // goes on (false) and nothing is posted.
            assertFalse(client.shouldOverrideUrlLoading(web, "https://api.instagram.com/accounts/login/?code=elsewhere"));
            assertFalse(client.shouldOverrideUrlLoading(web, "https://login.sitehub.example/redirect/v3/index.html?error=access_denied"));
            assertFalse(activity.isFinishing());
            assertTrue(events.of(OnInstaLoggedInEvent.class).isEmpty());

            // True means the client consumed the load, and the value after code= is exactly what
            // the event carries.
            assertTrue(client.shouldOverrideUrlLoading(web, "https://login.sitehub.example/redirect/v3/index.html?code=c0de"));
            assertEquals("c0de", events.of(OnInstaLoggedInEvent.class).get(0).getAccessCode());
            assertTrue(activity.isFinishing());
        } finally {
            events.stop();
        }
    }
}
