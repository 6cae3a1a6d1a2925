/*
 * Stand-in for Twitter Kit (not served by any registry): a plain sign-in stand-in, no Twitter server.
 * TwitterAuthClient.authorize signs in at once with a token made from the configured consumer key.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /**
     * Signs in at once: the session's token and secret are made from the consumer key and secret given to
     * Twitter.initialize; it becomes the active session. Without initialize or an activity it fails.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        String[] keys = Twitter.authKeys();
        // A null activity goes to failure here; Twitter Kit's authorize throws
        // IllegalArgumentException instead.
        if (activity == null || keys == null) {
            callback.failure(new TwitterException("Twitter not initialized or no activity"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken("token-" + keys[0], "secret-" + keys[1]));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
