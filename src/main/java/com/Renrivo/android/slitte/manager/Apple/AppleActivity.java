/*
 * Gives the base web activity its URL extra key and posts the sign-in code it receives on the
 * EventBus; the base class closes the screen afterwards.
 */
package com.Renrivo.android.slitte.manager.Apple;

import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent;
import com.Renrivo.android.slitte.manager.OAuthWebActivity;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * The Apple sign-in page; its code is posted as OnAppleLoggedInEvent.
 */
public class AppleActivity extends OAuthWebActivity {
    /**
     * The caller puts the page URL under this key.
     */
    public static final String APPLE_URL_EXTERN = "APPLE_URL_EXTERN";

    @Override
    protected String urlExtra() {
        return APPLE_URL_EXTERN;
    }

    @Override
    protected void onCode(String code) {
        EventBus.getInstance().post(new OnAppleLoggedInEvent(code));
    }
}
