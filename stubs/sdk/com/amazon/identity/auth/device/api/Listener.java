/*
 * Stand-in for Login with Amazon (not served by any registry): a plain sign-in stand-in, no Amazon server.
 * authorize signs in at once with an access token made from the requested scopes; getToken gives that token
 * until signOut.
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
