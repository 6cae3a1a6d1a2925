/*
 * Drives one MSAL-backed AuthenticationManager through a whole sign-in life on a Robolectric
 * activity and records each callback answer in order. An interactive acquire stores its token in
 * the manager. A silent acquire with the returned account replaces that token with a different
 * one. An acquire on a finished activity reports a cancel, and after disconnect a silent acquire
 * for the same account fails. Each step reads only the latest answer, so the steps must run in
 * this order and each call has to answer its callback before returning.
 */
package com.Renrivo.android.slitte.manager.Azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.exception.MsalException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest {
    /**
     * Every callback appends here, whether a result, an exception or the marker string "cancel",
     * so heard.size() counts all answers across the test.
     */
    private final List<Object> heard = new ArrayList<>();
    private final MSALAuthenticationCallback callback = new MSALAuthenticationCallback() {
        @Override
        public void onSuccess(AuthenticationResult authenticationResult) {
            heard.add(authenticationResult);
        }

        @Override
        public void onError(MsalException exception) {
            heard.add(exception);
        }

        @Override
        public void onCancel() {
            heard.add("cancel");
        }
    };

    /**
     * Returns the latest answer; it throws if no callback has fired yet, so a call that never
     * answers fails the test.
     */
    private Object last() {
        return heard.get(heard.size() - 1);
    }

    @Test
    public void signsInRenewsCancelsAndDisconnects() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthenticationManager manager = AuthenticationManager.getInstance("6f1c2d3e-0000-4000-8000-00000000a2b1");

        manager.callAcquireToken(activity, callback);
        AuthenticationResult first = (AuthenticationResult) last();
        assertEquals(first.getAccessToken(), manager.getAccessToken());
        IAccount account = first.getAccount();

        // Given the account from the first result and true as its flag, the silent call must yield
        // a different token, and the manager then holds that one.
        manager.callAcquireTokenSilent(account, true, callback);
        AuthenticationResult renewed = (AuthenticationResult) last();
        assertNotEquals(first.getAccessToken(), renewed.getAccessToken());
        assertEquals(renewed.getAccessToken(), manager.getAccessToken());

        activity.finish(); // the user left the sign-in
        manager.callAcquireToken(activity, callback);
        assertEquals("cancel", last());

        manager.disconnect();
        assertTrue(manager.getPublicClient().getAccounts().isEmpty());
        // A fresh getInstance lookup after disconnect has no account left for the earlier account,
        // so the silent call answers onError with no_account_found.
        AuthenticationManager.getInstance("6f1c2d3e-0000-4000-8000-00000000a2b1").callAcquireTokenSilent(account, false, callback);
        assertEquals("no_account_found", ((MsalException) last()).getErrorCode());
        // Four answers in all: sign-in, renewal, cancel and the error; an extra callback from any
        // step would break this count.
        assertEquals(4, heard.size());
    }
}
