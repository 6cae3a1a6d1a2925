package com.Renrivo.android.chayns.calls.action.general;

import java.util.List;

/**
 * The web page's call for the BLE devices found so far; its values reach the page as JSON.
 */
public class GetBleDevicesCall {

    public static class AirdentifyDevice extends FindBleAirdentifyCall.AirdentifyDevice {
        public AirdentifyDevice(String id, int state, Integer signal, Integer avgSignal, Integer battery, int type, String name, Integer os, Float distance) {
            super(id, state, signal, avgSignal, battery, type, name, os, distance);
        }
    }

    public static class GetBleDevicesRetValue {
        public Boolean isSupported;
        public Boolean isAuthorized;
        public Boolean isBluetoothDisabled;
        public Boolean isMissingPermissions;
        public String message;
        public List<AirdentifyDevice> devices;

        public GetBleDevicesRetValue(Boolean isSupported, Boolean isAuthorized, Boolean isBluetoothDisabled, Boolean isMissingPermissions, String message) {
            this.isSupported = isSupported;
            this.isAuthorized = isAuthorized;
            this.isBluetoothDisabled = isBluetoothDisabled;
            this.isMissingPermissions = isMissingPermissions;
            this.message = message;
        }
    }
}
