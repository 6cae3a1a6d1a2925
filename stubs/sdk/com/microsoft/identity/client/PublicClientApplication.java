/*
 * Stand-in for MSAL (Microsoft Authentication Library) in its 0.2 API (the served 5.x has other calls): a plain
 * sign-in stand-in, no Microsoft server. acquireToken signs in at once with an access token made from the
 * client id and scopes; the accounts are kept per client id until removed.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PublicClientApplication {
    /**
     * Kept in memory only; MSAL keeps accounts across process restarts.
     */
    private static final Map<String, List<IAccount>> ACCOUNTS = new HashMap<>();
    private final String clientId;

    public PublicClientApplication(Context context, String clientId) {
        this.clientId = clientId;
    }

    /**
     * Interactive sign-in, at once: a client id that is no GUID is refused (unauthorized_client); a finishing
     * activity counts as the user leaving the sign-in (cancel); otherwise an account for the client is kept.
     */
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        try {
            UUID.fromString(clientId);
        } catch (RuntimeException e) {
            callback.onError(new MsalServiceException("unauthorized_client", "unknown client id " + clientId));
            return;
        }
        if (activity == null || activity.isFinishing()) {
            callback.onCancel();
            return;
        }
        IAccount account = () -> "user@" + clientId;
        synchronized (ACCOUNTS) {
            List<IAccount> accounts = ACCOUNTS.computeIfAbsent(clientId, id -> new ArrayList<>());
            accounts.clear();
            accounts.add(account);
        }
        callback.onSuccess(new AuthenticationResult(token(scopes), account));
    }

    /**
     * A new token for a kept account; an account not (or no longer) kept needs the interactive sign-in.
     */
    public void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, boolean forceRefresh,
                                        AuthenticationCallback callback) {
        // authority and forceRefresh are ignored here; MSAL uses them to choose the authority and
        // to skip cached tokens.
        if (!getAccounts().contains(account)) {
            callback.onError(new MsalException("no_account_found", "no account, sign in interactively"));
            return;
        }
        callback.onSuccess(new AuthenticationResult(token(scopes), account));
    }

    public List<IAccount> getAccounts() {
        synchronized (ACCOUNTS) {
            return new ArrayList<>(ACCOUNTS.getOrDefault(clientId, new ArrayList<>()));
        }
    }

    public boolean removeAccount(IAccount account) {
        synchronized (ACCOUNTS) {
            List<IAccount> accounts = ACCOUNTS.get(clientId);
            return accounts != null && accounts.remove(account);
        }
    }

    private String token(String[] scopes) {
        return "msal." + clientId + "." + String.join(" ", scopes) + "." + UUID.randomUUID();
    }
}
