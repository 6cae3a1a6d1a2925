// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.common.profile;

/**
 * A beacon as the scanner saw it.
 */
public interface RemoteBluetoothDevice {
    String getUniqueId();
}
