/*
 * Kinds of listed devices: twelve ANT+ profiles, three Bluetooth link kinds, the phone's own
 * sensors and an unknown kind. Each kind carries the label that the device list shows through
 * toString.
 */
package com.pelbenix.sensez.device;

import android.bluetooth.BluetoothDevice;

/**
 * The kind of a listed device; toString gives the label the device list shows.
 */
public enum DeviceType {
    ANT_BIKE_POWER("Bike power"),
    ANT_CONTROLLABLE_DEVICE("Controllable device"),
    ANT_FITNESS_EQUIPMENT("Fitness equipment"),
    ANT_BLOOD_PRESSURE("Blood pressure"),
    ANT_GEOCACHE("Geocache"),
    ANT_ENVIRONMENT("Environment"),
    ANT_WEIGHT_SCALE("Weight scale"),
    ANT_HEARTRATE("Heart rate"),
    ANT_BIKE_SPDCAD("Speed and cadence"),
    ANT_BIKE_CADENCE("Cadence"),
    ANT_BIKE_SPD("Speed"),
    ANT_STRIDE_SDM("Stride"),
    BT_CLASSIC("Bluetooth"),
    BT_LE("Bluetooth LE"),
    BT_DUAL("Bluetooth dual"),
    INTERNAL("Phone sensor"),
    TYPE_UNKNOWN("Unknown");

    private final String label;

    DeviceType(String label) {
        this.label = label;
    }

    /**
     * Maps BluetoothDevice.getType() to a device type.
     */
    public static DeviceType fromBluetoothDeviceTypeInt(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return BT_CLASSIC;
            case BluetoothDevice.DEVICE_TYPE_LE: return BT_LE;
            case BluetoothDevice.DEVICE_TYPE_DUAL: return BT_DUAL;
            // DEVICE_TYPE_UNKNOWN and every other value map to TYPE_UNKNOWN.
            default: return TYPE_UNKNOWN;
        }
    }

    /**
     * Because toString returns the label, valueOf needs name() and not toString(): valueOf("Bike
     * power") throws.
     */
    @Override
    public String toString() {
        return label;
    }
}
