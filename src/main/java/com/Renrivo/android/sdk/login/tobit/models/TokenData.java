package com.Renrivo.android.sdk.login.tobit.models;

import com.Renrivo.android.sdk.login.utils.JWTUtils;

import org.json.JSONObject;

/**
 * The user data a short token carries; without a readable token every value is empty.
 */
public class TokenData {

    private JSONObject data = new JSONObject();

    /**
     * Any failure reading the token (null, no payload part, bad Base64 or JSON) leaves data empty,
     * so every getter answers null, or 0 for the user ID.
     */
    TokenData(String jwt) {
        try {
            data = new JSONObject(JWTUtils.decoded(jwt));
        } catch (Exception e) {
            // no token: the values stay empty
        }
    }

    public String getFirstName() {
        return data.optString("firstName", null);
    }

    public String getLastName() {
        return data.optString("lastName", null);
    }

    public String getName() {
        // Missing halves count as empty: "Ann" alone gives "Ann".
        String name = (data.optString("firstName") + " " + data.optString("lastName")).trim();
        return name.isEmpty() ? null : name;
    }

    public String getFacebookUserID() {
        return data.optString("facebookUserId", null);
    }

    public int getTobitUserID() {
        return data.optInt("userId");
    }

    public String getPersonID() {
        return data.optString("personId", null);
    }
}
