package com.pelbenix.sensez.bluetooth;

import com.pelbenix.util.util.Tuple;

/**
 * Advertising data types parseScanRecord handles. 0xFF is the standard manufacturer specific
 * data; the Pelbenix records use the project's own ids 0xF0 to 0xF2, which the Bluetooth SIG has
 * not assigned to any AD type.
 */
public enum ScanRecordType {
    DATA_TYPE_MANUFACTURER_SPECIFIC_DATA(0xFF, "Manufacturer specific data"),
    DATA_TYPE_PELBENIX_SCANDATA(0xF0, "Pelbenix scan data"),
    DATA_TYPE_PELBENIX_SOAPDATA(0xF1, "Pelbenix soap data"),
    DATA_TYPE_PELBENIX_MTAG(0xF2, "Pelbenix MTAG data"),
    /**
     * Every other id, e.g. the flags (0x01) or the local name (0x09); the parser skips it.
     */
    UNKNOWN(-1, "Unknown");

    private final int id;
    private final String label;

    ScanRecordType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * The type of an AD type byte and a readable name for it, e.g. 0xF1 gives
     * (DATA_TYPE_PELBENIX_SOAPDATA, "Pelbenix soap data") and 0x09 gives (UNKNOWN, "Unknown 0x09").
     */
    public static Tuple<ScanRecordType, String> stringFromId(byte id) {
        int value = id & 0xFF;
        for (ScanRecordType type : values()) {
            if (type.id == value) return new Tuple<>(type, type.label);
        }
        return new Tuple<>(UNKNOWN, String.format("%s 0x%02X", UNKNOWN.label, value));
    }
}
