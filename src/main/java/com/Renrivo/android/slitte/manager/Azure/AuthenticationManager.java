/*
 * Wraps one MSAL PublicClientApplication behind a process-wide singleton that obtains, caches and
 * discards a single sign-in result. getInstance builds the client once from the given id.
 * callAcquireToken (interactive) or callAcquireTokenSilent then start a request whose library
 * callback stores the AuthenticationResult and relays the outcome to the caller's
 * MSALAuthenticationCallback. getAccessToken and disconnect read that stored result, so they need
 * a successful acquire first. The client is static and shared, while the result and the relay
 * callback belong to the current instance.
 */
package com.Renrivo.android.slitte.manager.Azure;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;

/**
 * Handles the acquire and release of token via Msal
 */
public class AuthenticationManager {
    private static final String TAG = AuthenticationManager.class.getName();

    private static AuthenticationManager INSTANCE;
    /**
     * resetInstance clears INSTANCE but not this static client, so a later getInstance reuses the
     * old client and ignores its id argument.
     */
    private static PublicClientApplication mPublicClientApplication;
    private AuthenticationResult mAuthResult;
    /**
     * Holds only the latest caller: each acquire call overwrites it, so a still-running earlier
     * request reports to the newer callback.
     */
    private MSALAuthenticationCallback mActivityCallback;

    private AuthenticationManager() {
    }

    /**
     * Synchronized so concurrent first calls create one instance and one client; the id is used
     * only when no client exists yet.
     */
    public static synchronized AuthenticationManager getInstance(final String id) {
        if (AuthenticationManager.INSTANCE == null) {
            AuthenticationManager.INSTANCE = new AuthenticationManager();
        }
        if (AuthenticationManager.mPublicClientApplication == null){
            AuthenticationManager.mPublicClientApplication = new PublicClientApplication(
                    Connect.getInstance(), id);
        }

        return AuthenticationManager.INSTANCE;
    }

    public static synchronized void resetInstance(){
        AuthenticationManager.INSTANCE=null;
    }


    /**
     * Reads the token of the last successful acquire; mAuthResult is assigned only in the success
     * callbacks, so before one completes there is no result to read.
     */
    public String getAccessToken() throws AuthenticatorException, IOException, OperationCanceledException {
        return mAuthResult.getAccessToken();
    }

    public PublicClientApplication getPublicClient(){
        return mPublicClientApplication;
    }

    public void disconnect() {
        // Removes the account of the stored result before dropping the singleton, so it needs a
        // prior successful acquire. After this, the next getInstance returns a fresh manager with
        // no stored result.
        mPublicClientApplication.removeAccount(mAuthResult.getAccount());
        AuthenticationManager.resetInstance();
    }

    /**
     * Call acquireToken to sign-in.
     *
     * @param callback AuthenticationCallback to parse the result to the calling activity
     */
    public void callAcquireToken(final Activity activity, final MSALAuthenticationCallback callback) {
        mActivityCallback = callback;

        // Builds the client here if none exists yet, using the fixed id below instead of one
        // passed to getInstance.
        if (mPublicClientApplication == null) {
            mPublicClientApplication = new PublicClientApplication(
                    Connect.getInstance(),
                    "00000000-0000-0000-0000-000000000000");
        }

        // The result arrives later on the interactive callback, not as a return value.
        mPublicClientApplication.acquireToken(activity, Constants.SCOPES,
                this.getAuthInteractiveCallback());

    }

    public void callAcquireTokenSilent(final IAccount account, final boolean forceRefresh, final MSALAuthenticationCallback callback){
        mActivityCallback = callback;
        // Unlike callAcquireToken this has no fallback, so the client must already exist through
        // getInstance; forceRefresh is passed straight to MSAL.
        mPublicClientApplication.acquireTokenSilentAsync(Constants.SCOPES, account, null, forceRefresh, this.getAuthSilentCallback());

    }

    public Context getActivity() {
        return Connect.getContext();
    }

    /**
     * Callback used for silent acquireToken calls.
     */
    private AuthenticationCallback getAuthSilentCallback() {
        // Silent requests relay success and error but only log a cancel, so the caller is never
        // told about a cancelled silent request.
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                /* Successfully got a token */
                Log.v(TAG, "Successfully authenticated");

                /* Store the authResult */
                mAuthResult = authenticationResult;
                // The null check lets a request run with no one to notify; the result is still
                // stored for getAccessToken.
                if(mActivityCallback != null){
                    mActivityCallback.onSuccess(mAuthResult);
                }

            }

            @Override
            public void onError(MsalException exception) {
            /* Failed to acquireToken */
                Log.v(TAG, "Authentication failed", new LogData().add("ex", exception.toString()));

                if(mActivityCallback != null){
                    mActivityCallback.onError(exception);
                }

            }

            @Override
            public void onCancel() {
            /* User canceled the authentication */
                Log.v(TAG, "User cancelled login.");
            }
        };
    }

    /**
     * Callback used for interactive requests.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        // Same as the silent callback, except that onCancel is also forwarded to the caller.
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                /* Successfully got a token */
                Log.v(TAG, "Successfully authenticated");

                /* Store the authResult */
                mAuthResult = authenticationResult;
                if(mActivityCallback != null){
                    mActivityCallback.onSuccess(mAuthResult);
                }

            }

            @Override
            public void onError(MsalException exception) {
            /* Failed to acquireToken */
                Log.v(TAG, "Authentication failed", new LogData().add("ex", exception.toString()));

                if(mActivityCallback != null){
                    mActivityCallback.onError(exception);
                }
            }

            @Override
            public void onCancel() {
            /* User canceled the authentication */
                Log.v(TAG, "User cancelled login.");

                if(mActivityCallback != null){
                    mActivityCallback.onCancel();
                }

            }
        };
    }
}
