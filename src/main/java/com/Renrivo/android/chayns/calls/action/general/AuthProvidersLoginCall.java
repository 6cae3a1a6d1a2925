package com.Renrivo.android.chayns.calls.action.general;

/**
 * The web call that asks for a login with an outside sign-in provider.
 */
public class AuthProvidersLoginCall {

    /**
     * The providers, with the number the web page uses for each (2: Microsoft).
     */
    public enum AuthProvider {
        Facebook(1),
        Azure(2),
        Amazon(3),
        Google(4),
        Paypal(5),
        Twitter(6),
        Instagram(7),
        Apple(8);

        /**
         * Keep each number fixed: the page names providers by it, not by position.
         */
        private final int value;

        AuthProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
