/*
 * Fixed set of event kinds for Bluetooth LE GATT activity.
 */
package com.pelbenix.sensez.bluetooth.ble;

public enum GattAction {
    ACTION_GATT_CONNECTED,
    ACTION_GATT_DISCONNECTED,
    ACTION_GATT_SERVICES_DISCOVERED,
    ACTION_DATA_AVAILABLE,
}
