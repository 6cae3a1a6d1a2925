/*
 * Stand-in for Twitter Kit (not served by any registry): a plain sign-in stand-in, no Twitter server.
 * TwitterAuthClient.authorize signs in at once with a token made from the configured consumer key.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    static TwitterConfig config;

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }

    /** Stand-in only: the consumer key and secret given to initialize, or null before it. */
    public static String[] authKeys() {
        return config == null || config.authConfig == null ? null
                : new String[]{config.authConfig.consumerKey, config.authConfig.consumerSecret};
    }
}
