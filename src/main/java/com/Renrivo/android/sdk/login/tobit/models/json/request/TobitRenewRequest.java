/*
 * Carries a web token, an alias, a password and a location id, which toJson turns into one JSON
 * object.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a first-version renewal with alias and password.
 */
public class TobitRenewRequest {

    private final String webToken;
    private final String alias;
    private final String password;
    private final int locationID;

    public TobitRenewRequest(String webToken, String alias, String password, int locationID) {
        this.webToken = webToken;
        this.alias = alias;
        this.password = password;
        this.locationID = locationID;
    }

    public JSONObject toJson() throws JSONException {
        // Chained puts fill one object; a null alias or password leaves its key out, because put
        // with a null value removes the mapping.
        return new JSONObject().put("WebToken", webToken).put("Alias", alias).put("Password", password).put("LocationID", locationID);
    }
}
