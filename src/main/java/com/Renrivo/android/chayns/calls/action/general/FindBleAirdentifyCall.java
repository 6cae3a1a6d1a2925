/*
 * Holds the value types that the BLE search call hands to the web page. Each found device is an
 * AirdentifyDevice; the reply is a FindBleDevicesRetValue, which carries either status flags or a
 * device list, depending on which constructor built it. GetBleDevicesCall extends both types.
 */
package com.Renrivo.android.chayns.calls.action.general;

import java.util.List;

/**
 * The web page's call to search BLE persons and devices; its values reach the page as JSON.
 */
public class FindBleAirdentifyCall {

    /**
     * One device as seen by the scan; public fields so that they serialise as they are.
     */
    public static class AirdentifyDevice {
        public String id;
        // 0 = lost, 1 = discovered, 2 = signal changed
        public int state;
        /**
         * Boxed numbers can stay null when the scan has no reading for them.
         */
        public Integer signal;
        public Integer avgSignal;
        public Integer battery;
        public int type;
        public String name;
        // 1 = Android, 2 = iOS, null = unknown
        public Integer os;
        public Float distance;

        public AirdentifyDevice(String id, int state, Integer signal, Integer avgSignal, Integer battery, int type, String name, Integer os, Float distance) {
            this.id = id;
            this.state = state;
            this.signal = signal;
            this.avgSignal = avgSignal;
            this.battery = battery;
            this.type = type;
            this.name = name;
            this.os = os;
            this.distance = distance;
        }
    }

    public static class FindBleDevicesRetValue {
        public Boolean isSupported;
        public Boolean isAuthorized;
        public Boolean isBluetoothDisabled;
        public Boolean isMissingPermissions;
        public String message;
        /**
         * Wildcard so that lists of AirdentifyDevice subclasses can be held here.
         */
        public List<? extends AirdentifyDevice> devices;

        /**
         * Status-only reply: devices stays null.
         */
        public FindBleDevicesRetValue(Boolean isSupported, Boolean isAuthorized, Boolean isBluetoothDisabled, Boolean isMissingPermissions, String message) {
            this.isSupported = isSupported;
            this.isAuthorized = isAuthorized;
            this.isBluetoothDisabled = isBluetoothDisabled;
            this.isMissingPermissions = isMissingPermissions;
            this.message = message;
        }

        /**
         * Device reply: all four flags and message stay null.
         */
        public FindBleDevicesRetValue(List<AirdentifyDevice> devices) {
            this.devices = devices;
        }
    }
}
