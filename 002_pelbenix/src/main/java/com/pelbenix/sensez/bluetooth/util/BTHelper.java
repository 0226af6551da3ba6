/*
 * Bluetooth helpers: a display name that falls back to the device address, and an enum that maps
 * BluetoothClass major device class values to constants.
 */
package com.pelbenix.sensez.bluetooth.util;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class BTHelper {

    /**
     * The device's name, or its address when it has none.
     */
    public static String getName(BluetoothDevice device) {
        String name = device.getName();
        // A null name and an empty name both fall back to the address.
        if (name == null || name.isEmpty()) return device.getAddress();
        return name;
    }

    /**
     * Major device classes of BluetoothClass.Device.Major.
     */
    public enum BTTypeMajor {
        MISC(BluetoothClass.Device.Major.MISC),
        COMPUTER(BluetoothClass.Device.Major.COMPUTER),
        PHONE(BluetoothClass.Device.Major.PHONE),
        NETWORKING(BluetoothClass.Device.Major.NETWORKING),
        AUDIO_VIDEO(BluetoothClass.Device.Major.AUDIO_VIDEO),
        PERIPHERAL(BluetoothClass.Device.Major.PERIPHERAL),
        IMAGING(BluetoothClass.Device.Major.IMAGING),
        WEARABLE(BluetoothClass.Device.Major.WEARABLE),
        TOY(BluetoothClass.Device.Major.TOY),
        HEALTH(BluetoothClass.Device.Major.HEALTH),
        UNCATEGORIZED(BluetoothClass.Device.Major.UNCATEGORIZED);

        private final int id;

        BTTypeMajor(int id) {
            this.id = id;
        }

        /**
         * null for a value that is no major device class.
         */
        public static BTTypeMajor fromInt(int id) {
            for (BTTypeMajor type : values()) {
                // Compares against the masked major value that
                // BluetoothClass.getMajorDeviceClass() returns; a full class value that still has
                // minor bits set matches no constant.
                if (type.id == id) return type;
            }
            // Returns null rather than UNCATEGORIZED, so callers must check for null.
            return null;
        }
    }
}
