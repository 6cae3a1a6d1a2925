/*
 * Stand-in for Login with Amazon (not served by any registry): a plain sign-in stand-in, no Amazon server.
 * authorize signs in at once with an access token made from the requested scopes; getToken gives that token
 * until signOut.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class AuthorizationManager {
    private static String accessToken;

    /**
     * The token of the last sign-in (null before one or after signOut).
     */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(accessToken, null, null));
    }

    /**
     * Signs in at once and hands the result to the listener registered on the request's context; without a
     * listener nothing happens; no scope is an error.
     */
    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.context.getListener();
        if (listener == null) {
            return;
        }
        if (request.scopes.isEmpty()) {
            listener.onError(new AuthError("no scope"));
            return;
        }
        StringBuilder names = new StringBuilder();
        for (Scope scope : request.scopes) {
            names.append(names.length() == 0 ? "" : "+").append(scope.getName());
        }
        accessToken = "Atza|" + names;
        // Answers before returning; the real authorize returns first and answers once the user
        // signs in.
        listener.onSuccess(new AuthorizeResult(accessToken, "code-" + names,
                "amzn://" + request.context.getContext().getPackageName()));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        accessToken = null;
        listener.onSuccess(null);
    }
}
