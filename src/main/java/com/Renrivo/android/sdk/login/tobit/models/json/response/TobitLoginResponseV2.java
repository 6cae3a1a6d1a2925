/*
 * Holds a v2 token answer. The JSON constructor reads only the token, while status and cache
 * lifetime come in through the setters, so they stay null and zero until set.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a v2 token request: the token, the status and the Cache-Control max-age (seconds).
 */
public class TobitLoginResponseV2 {

    private String token;
    private ResponseStatusCode status;
    private int cacheControl;

    public TobitLoginResponseV2() {
    }

    public TobitLoginResponseV2(JSONObject json) throws JSONException {
        // getString throws JSONException when "token" is absent, so this path never yields an
        // object without one.
        token = json.getString("token");
    }

    public String getToken() {
        return token;
    }

    public ResponseStatusCode getStatus() {
        return status;
    }

    public void setStatus(ResponseStatusCode status) {
        this.status = status;
    }

    public int getCacheControl() {
        return cacheControl;
    }

    public void setCacheControl(int cacheControl) {
        this.cacheControl = cacheControl;
    }
}
