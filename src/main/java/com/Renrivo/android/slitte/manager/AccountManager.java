package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.sdk.login.tobit.models.TokenData;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts of the logged-in user, as the session's token names them.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();
    private final List<TokenData> accounts = new ArrayList<>();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public synchronized void clearAccounts() {
        accounts.clear();
    }

    /**
     * Takes the account of the logged-in session and posts OnAccountDataLoaded.
     */
    public void loadAccountData() {
        // The list is cleared and refilled under the lock. The event is posted after the lock is
        // released, so listeners can call back into the manager.
        synchronized (this) {
            accounts.clear();
            // Logged out, the list stays empty. Logged in, it holds exactly the session's one
            // account.
            if (LoginManager.getInstance().isLoggedIn()) {
                accounts.add(LoginManager.getInstance().getTobitSession().getShortTokenData());
            }
        }
        EventBus.getInstance().post(new OnAccountDataLoaded());
    }
}
