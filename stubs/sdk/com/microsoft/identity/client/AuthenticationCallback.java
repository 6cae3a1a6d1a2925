/*
 * Stand-in for MSAL (Microsoft Authentication Library) in its 0.2 API (the served 5.x has other calls): a plain
 * sign-in stand-in, no Microsoft server. acquireToken signs in at once with an access token made from the
 * client id and scopes; the accounts are kept per client id until removed.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
