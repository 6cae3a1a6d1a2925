/*
 * Stand-in for Twitter Kit (not served by any registry): a plain sign-in stand-in, no Twitter server.
 * TwitterAuthClient.authorize signs in at once with a token made from the configured consumer key.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
