/*
 * Stand-in for Twitter Kit (not served by any registry): a plain sign-in stand-in, no Twitter server.
 * TwitterAuthClient.authorize signs in at once with a token made from the configured consumer key.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    /**
     * The session lives only in memory here; Twitter Kit persists sessions across app restarts.
     */
    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
