package com.pelbenix.sensez.bluetooth.ble;

/**
 * Bluetooth SIG company identifiers found in manufacturer specific advertising data.
 */
public enum BleManufacturer {
    TEXAS_INSTRUMENTS_INC(0x000D, "Texas Instruments Inc."),
    /**
     * iBeacons advertise under Apple's id.
     */
    APPLE(0x004C, "Apple, Inc."),
    RADIUS_NETWORKS(0x0118, "Radius Networks, Inc."),
    /**
     * Maker of the soap sensors. It has no assigned id, so the project uses 0xFFFF, the value the
     * SIG keeps for devices without one.
     */
    FOOOM_FOAMTUNING_ID(0xFFFF, "Fooom Foamtuning"),
    UNKNOWN(-1, "Unknown");

    private final int id;
    private final String label;

    BleManufacturer(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * An id not listed gives UNKNOWN.
     */
    public static BleManufacturer fromId(int id) {
        for (BleManufacturer manufacturer : values()) {
            if (manufacturer.id == id) return manufacturer;
        }
        return UNKNOWN;
    }

    public String getLabel() {
        return label;
    }
}
