/*
 * Carries a web token, a Facebook access token and a location id as the JSON body of a renewal.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a first-version renewal with a Facebook access token.
 */
public class TobitRenewFBRequest {

    private final String webToken;
    private final String accessToken;
    private final int locationID;

    public TobitRenewFBRequest(String webToken, String accessToken, int locationID) {
        this.webToken = webToken;
        this.accessToken = accessToken;
        this.locationID = locationID;
    }

    public JSONObject toJson() throws JSONException {
        // A null token leaves its key out, since org.json's put with a null value removes the
        // mapping.
        return new JSONObject().put("WebToken", webToken).put("AccessToken", accessToken).put("LocationID", locationID);
    }
}
