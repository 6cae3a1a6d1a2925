// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.ble.connection;

public enum ErrorCause {
    NOT_CONNECTED,
    NO_CONFIG
}
