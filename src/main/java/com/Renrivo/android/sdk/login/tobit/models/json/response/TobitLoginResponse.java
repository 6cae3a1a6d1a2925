package com.Renrivo.android.sdk.login.tobit.models.json.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a first-version renewal: the new web token.
 */
public class TobitLoginResponse {

    private final String webToken;

    public TobitLoginResponse(JSONObject json) throws JSONException {
        // getString throws when WebToken is missing, so no answer without a token is built.
        webToken = json.getString("WebToken");
    }

    public String getWebToken() {
        return webToken;
    }
}
