package com.Renrivo.android.slitte.manager.Paypal;

import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent;
import com.Renrivo.android.slitte.manager.OAuthWebActivity;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * The PayPal sign-in page; its code is posted as OnPaypalLoggedInEvent.
 */
public class PaypalActivity extends OAuthWebActivity {
    public static final String PAYPAL_URL_EXTERN = "PAYPAL_URL_EXTERN";

    @Override
    protected String urlExtra() {
        // The sign-in URL must be put in the intent under this key.
        return PAYPAL_URL_EXTERN;
    }

    @Override
    protected void onCode(String code) {
        // The code is posted once, just before the screen closes.
        EventBus.getInstance().post(new OnPaypalLoggedInEvent(code));
    }
}
