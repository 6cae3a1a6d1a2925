package com.Renrivo.android.slitte.events;

/**
 * Posted when the login state changes; true when logged in.
 */
public class OnLoggedInEvent {
    /**
     * False when the user is logged out.
     */
    private final boolean loggedIn;

    public OnLoggedInEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
