// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.ble.connection;

import android.content.Context;

import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice;

public class KontaktDeviceConnectionFactory {
    public static KontaktDeviceConnection create(Context context, RemoteBluetoothDevice device, ConnectionListener listener) {
        return new KontaktDeviceConnection(device, listener);
    }
}
