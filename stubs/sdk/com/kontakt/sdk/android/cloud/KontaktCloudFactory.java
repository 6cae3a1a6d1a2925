// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.cloud;

public class KontaktCloudFactory {
    public static KontaktCloud create() {
        return new KontaktCloud();
    }
}
