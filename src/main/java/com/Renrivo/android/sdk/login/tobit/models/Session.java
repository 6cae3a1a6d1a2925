/*
 * Holds a first-version session's web token and login credentials. The fields are protected so
 * that SessionV2 can overwrite them directly.
 */
package com.Renrivo.android.sdk.login.tobit.models;

/**
 * A first-version session: the web token and the credentials TobitLoginNet renews it with.
 */
public class Session {

    protected String webToken;
    protected String alias;
    protected String password;
    protected String accessToken;
    /**
     * The location the session logs in for; SessionV2 can change it later through setLocationID.
     */
    protected int locationID;

    public Session(String webToken, String alias, String password, String accessToken, int locationID) {
        this.webToken = webToken;
        this.alias = alias;
        this.password = password;
        this.accessToken = accessToken;
        this.locationID = locationID;
    }

    public String getWebToken() {
        return webToken;
    }

    public String getAlias() {
        return alias;
    }

    public String getPassword() {
        return password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getLocationID() {
        return locationID;
    }
}
