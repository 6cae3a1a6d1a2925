package com.Renrivo.android.slitte.manager.Azure;

/**
 * Holds only the Microsoft sign-in scopes.
 */
public class Constants {
    /**
     * What the Microsoft sign-in asks for: the user's profile.
     */
    public static final String[] SCOPES = {"https://graph.microsoft.com/User.Read"};
}
