package com.Renrivo.android.sdk.login.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class JWTUtils {

    /**
     * The payload (second part) of a JWT as JSON text; the signature is not checked.
     */
    public static String decoded(String jwt) {
        // No dot throws ArrayIndexOutOfBoundsException, null throws NullPointerException, bad
        // Base64 throws IllegalArgumentException.
        return new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
    }
}
