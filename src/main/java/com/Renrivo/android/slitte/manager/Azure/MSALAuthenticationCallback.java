package com.Renrivo.android.slitte.manager.Azure;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

/**
 * What AuthenticationManager reports to the screen that asked for a token.
 */
public interface MSALAuthenticationCallback {
    /**
     * Receives the MSAL result of a sign-in that gave a token.
     */
    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
