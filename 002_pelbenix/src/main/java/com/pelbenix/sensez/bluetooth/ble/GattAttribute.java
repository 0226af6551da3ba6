package com.pelbenix.sensez.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.pelbenix.sensez.device.CommandType;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.util.Tuple;

import java.util.List;
import java.util.UUID;

/**
 * The GATT services, characteristics and descriptors the app knows. Standard ones carry their
 * Bluetooth SIG 16-bit UUID on the base UUID. The Pelbenix ones carry the project's own 128-bit
 * UUIDs 5e25SSCC-7a11-4d8e-9c3b-70656c62656e: SS the service, CC the characteristic (00 for the
 * service itself).
 */
public enum GattAttribute {
    UNKNOWN(null, false, false, false, null),
    CLIENT_CHARACTERISTIC_CONFIGURATION(sig(0x2902), false, false, false, null),

    BATTERY_SERVICE(sig(0x180F), false, false, false, null),
    /**
     * Battery level in percent, one unsigned byte, reported as a fraction: 80 gives 0.8.
     */
    BATTERY_LEVEL(sig(0x2A19), true, true, false, GattAttribute::parseBatteryLevel, DataType.BATTERY_LEVEL),

    SOAP_SERVICE(own(0x0100), false, false, false, null),
    /**
     * Takes a command byte (see SoapConfig) and is read back after every write; the reply goes to
     * fireCommandDone, not to the data.
     */
    SOAP_CONFIG(own(0x0101), false, false, true, null),

    SMARTPULSE_SERVICE(own(0x0200), false, false, false, null),
    /**
     * Notifies; BleDevice writes its keep-alive to it after every descriptor write.
     */
    SMARTPULSE_COMM(own(0x0201), false, true, false, null);

    /**
     * Turns a characteristic's value into Data; null when it gives none.
     */
    public interface ParseDelegate {
        Data parse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    private final UUID uuid;
    private final boolean read;
    private final boolean notify;
    private final boolean readAfterWrite;
    private final DataType[] dataTypes;
    private ParseDelegate parseDelegate;

    GattAttribute(UUID uuid, boolean read, boolean notify, boolean readAfterWrite, ParseDelegate parseDelegate,
                  DataType... dataTypes) {
        this.uuid = uuid;
        this.read = read;
        this.notify = notify;
        this.readAfterWrite = readAfterWrite;
        this.parseDelegate = parseDelegate;
        this.dataTypes = dataTypes;
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID own(int id) {
        return UUID.fromString(String.format("5e25%04x-7a11-4d8e-9c3b-70656c62656e", id));
    }

    public static Data parseBatteryLevel(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value == null || value.length < 1) return null;
        return new Data().add(gatt.getDevice().getAddress(), DataType.BATTERY_LEVEL, 0.01 * (value[0] & 0xFF));
    }

    /**
     * UNKNOWN for null or a UUID not listed.
     */
    public static GattAttribute fromUUID(UUID uuid) {
        for (GattAttribute attr : values()) {
            if (attr.uuid != null && attr.uuid.equals(uuid)) return attr;
        }
        return UNKNOWN;
    }

    public static GattAttribute fromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return fromUUID(characteristic.getUuid());
    }

    /**
     * The attribute named by its toString(), e.g. "SOAP_CONFIG"; UNKNOWN for any other string.
     */
    public static GattAttribute fromString(String name) {
        for (GattAttribute attr : values()) {
            if (attr.toString().equals(name)) return attr;
        }
        return UNKNOWN;
    }

    /**
     * The attribute's name, or the UUID itself when it is not listed.
     */
    public static String stringFromUUID(UUID uuid) {
        GattAttribute attr = fromUUID(uuid);
        return attr == UNKNOWN ? String.valueOf(uuid) : attr.toString();
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Services and characteristics are supported; UNKNOWN and the descriptor are not.
     */
    public boolean isSupported() {
        return uuid != null && this != CLIENT_CHARACTERISTIC_CONFIGURATION;
    }

    /**
     * No attribute is limited to certain device names: every known one is allowed.
     */
    public boolean allowed(String deviceName) {
        return uuid != null;
    }

    /**
     * Notifying characteristics carry the Client Characteristic Configuration descriptor.
     */
    public boolean hasDescriptor() {
        return notify;
    }

    public boolean maySetNotification() {
        return notify;
    }

    /**
     * Whether it is read when the services are discovered.
     */
    public boolean mayRead() {
        return read;
    }

    public boolean needsInit() {
        return commands(CommandType.INIT) != null;
    }

    public boolean initAlways() {
        return false;
    }

    /**
     * Types whose being in view asks for the inits.
     */
    public DataType[] getReferencedDataTypes() {
        return dataTypes;
    }

    /**
     * The writes, each with a comment, for a command type; null when there are none. No attribute
     * has any yet: SOAP_CONFIG commands are single bytes written as they are.
     */
    public List<Tuple<byte[], String>> commands(CommandType commandType) {
        return null;
    }

    /**
     * The types its value gives, announced before the first read.
     */
    public DataType[] getDataTypes() {
        return dataTypes;
    }

    public int getWriteType() {
        return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    /**
     * One byte per value, its low 8 bits: 1, 256, 0x1FF give 01 00 FF.
     */
    public byte[] convertValues(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    public boolean needsReadAfterWrite() {
        return readAfterWrite;
    }

    /**
     * Another attribute to read after a write; none has one.
     */
    public GattAttribute characteristicToReadAfter() {
        return null;
    }

    /**
     * The Data of the characteristic's current value, null when it gives none.
     */
    public Data parseCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return parseDelegate == null ? null : parseDelegate.parse(gatt, characteristic);
    }

    public void setParseDelegate(ParseDelegate parseDelegate) {
        this.parseDelegate = parseDelegate;
    }
}
