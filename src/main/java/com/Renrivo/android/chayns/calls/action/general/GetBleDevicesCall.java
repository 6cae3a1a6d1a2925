package com.Renrivo.android.chayns.calls.action.general;

/**
 * The web page's call for the BLE devices found so far; its values reach the page as JSON.
 */
public class GetBleDevicesCall {

    /**
     * These subclasses add nothing; they give this call its own type names with the same fields
     * and JSON shape as FindBleAirdentifyCall.
     */
    public static class AirdentifyDevice extends FindBleAirdentifyCall.AirdentifyDevice {
        public AirdentifyDevice(String id, int state, Integer signal, Integer avgSignal, Integer battery, int type, String name, Integer os, Float distance) {
            super(id, state, signal, avgSignal, battery, type, name, os, distance);
        }
    }

    public static class GetBleDevicesRetValue extends FindBleAirdentifyCall.FindBleDevicesRetValue {
        public GetBleDevicesRetValue(Boolean isSupported, Boolean isAuthorized, Boolean isBluetoothDisabled, Boolean isMissingPermissions, String message) {
            super(isSupported, isAuthorized, isBluetoothDisabled, isMissingPermissions, message);
        }
    }
}
