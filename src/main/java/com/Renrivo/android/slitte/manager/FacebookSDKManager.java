/*
 * The constructor, run once by the first get, sets the app id from the resources and initializes
 * the SDK; isInitialized reads the SDK's own state.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.R;
import com.facebook.FacebookSdk;

/**
 * Starts the Facebook SDK when the app has a Facebook app id; without one, Facebook stays off.
 */
public class FacebookSDKManager {
    private static FacebookSDKManager INSTANCE;

    private FacebookSDKManager(Context context) {
        String appId = context.getString(R.string.facebook_app_id);
        // An empty id, or an SDK that is already initialized, skips both steps.
        if (!appId.isEmpty() && !FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(appId);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
    }

    /**
     * Only the first caller's context is used.
     */
    public static synchronized FacebookSDKManager get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FacebookSDKManager(context);
        }
        return INSTANCE;
    }

    public boolean isInitialized() {
        return FacebookSdk.isInitialized();
    }
}
