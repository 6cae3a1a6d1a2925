// Stand-in for the Kontakt.io Android SDK (not served by any registry): only the members this app calls.
package com.kontakt.sdk.android.ble.connection;

import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice;

/**
 * A connection to one beacon. The beacon applies a written secure config and answers with
 * "uniqueId:request" and the time of the write (Unix seconds).
 */
public class KontaktDeviceConnection {
    private final RemoteBluetoothDevice device;
    private final ConnectionListener listener;
    private boolean connected;

    KontaktDeviceConnection(RemoteBluetoothDevice device, ConnectionListener listener) {
        this.device = device;
        this.listener = listener;
    }

    public void connect() {
        // This opens at once with no Bluetooth; the real connection reports opening later,
        // asynchronously.
        connected = true;
        listener.onConnectionOpened();
    }

    public void applySecureConfig(String secureRequest, WriteListener writeListener) {
        if (!connected) {
            writeListener.onWriteFailure(ErrorCause.NOT_CONNECTED);
        } else if (secureRequest == null || secureRequest.isEmpty()) {
            writeListener.onWriteFailure(ErrorCause.NO_CONFIG);
        } else {
            writeListener.onWriteSuccess(new WriteListener.WriteResponse(System.currentTimeMillis() / 1000, device.getUniqueId() + ":" + secureRequest));
        }
    }
}
