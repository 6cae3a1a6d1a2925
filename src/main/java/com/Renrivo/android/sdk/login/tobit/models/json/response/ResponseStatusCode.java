/*
 * The two outcomes a v2 token answer can carry: success or unauthorized.
 */
package com.Renrivo.android.sdk.login.tobit.models.json.response;

public enum ResponseStatusCode {
    SUCCESS,
    ERROR_UNAUTHORIZED
}
