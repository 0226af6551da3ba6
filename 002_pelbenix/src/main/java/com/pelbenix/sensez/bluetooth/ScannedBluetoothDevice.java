/*
 * Wraps a platform BluetoothDevice found by a scan and presents it as a ScannedDevice. The
 * constructor picks an icon from the device class and name. parseScanRecord decodes each
 * advertising packet into deviceData, keyed by the device address, and changes the icon, name and
 * beacon flag along the way. Selecting the device opens a BleDevice built with this object, which
 * also implements Device.Listener. The onDevice* and onCommandDone callbacks keep the
 * bleDevice/btDevice references current and pass state and data on to Man. Connection work is
 * skipped below API 18 (JELLY_BEAN_MR2).
 */
package com.pelbenix.sensez.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.bluetooth.ble.BleDevice;
import com.pelbenix.sensez.bluetooth.ble.BleManufacturer;
import com.pelbenix.sensez.bluetooth.ble.GattAttribute;
import com.pelbenix.sensez.bluetooth.classic.BTDevice;
import com.pelbenix.sensez.bluetooth.util.BTHelper;
import com.pelbenix.sensez.config.SoapConfig;
import com.pelbenix.sensez.device.CommandType;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.DeviceType;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.Numbers;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.ToastHelper;
import com.pelbenix.util.util.Tuple;

public class ScannedBluetoothDevice extends ScannedDevice implements Device.Listener {
    /**
     * Compile-time switch for the verbose scan logging in parseScanRecord; while false, those log
     * strings are never built.
     */
    private static final boolean DEBUG = false;

    /**
     * Holds -1 only until the constructor runs. It is later replaced by the timestamp of each BLE
     * data packet, or through setTimeRead.
     */
    private long timeRead = -1;
    private final BluetoothDevice bluetoothDevice;
    BleDevice bleDevice = null;
    BTDevice btDevice = null;
    /**
     * Set back to zero whenever connected-device data arrives in onDeviceData.
     */
    int reconnectCount = 0;
    private int iconId = R.mipmap.ic_bt;
    /**
     * Set to true only by the MTAG advertisement branch and never cleared, so once true it stays
     * true.
     */
    private boolean beacon = false;

    ScannedBluetoothDevice(BluetoothDevice bluetoothDevice, long timeScanned, boolean isLowEnergy) {
        super();
        this.timeRead = timeScanned;
        this.bluetoothDevice = bluetoothDevice;

        // If the major class has no BTTypeMajor value, the constructor returns here. The
        // name-based icon rules and the TYPE_MAJOR_STRING entry are then skipped, and the icon
        // stays ic_bt.
        BTHelper.BTTypeMajor typeMajor = BTHelper.BTTypeMajor.fromInt(bluetoothDevice.getBluetoothClass().getMajorDeviceClass());
        if (typeMajor == null) return;
        switch (typeMajor) {
            case COMPUTER:
                iconId = R.mipmap.ic_computer;
                break;
        }
        // Name rules are tried in order and the first match wins. For example, "K4 Kestrel"
        // lowercased starts with "k4" and gets ic_kestrel. isLowEnergy only picks the generic BLE
        // icon when no name rule matched.
        String name = BTHelper.getName(bluetoothDevice).toLowerCase();
        if (name.contains("v\u00edvosmart"))
            iconId = R.mipmap.ic_vivosmart;
        else if (name.contains("estimote"))
            iconId = R.mipmap.ic_estimote;
        else if (name.contains("keyboard"))
            iconId = R.mipmap.ic_keyboard;
        else if (name.startsWith("mio"))
            iconId = R.mipmap.ic_mio;
        else if (name.startsWith("alpha"))
            iconId = R.mipmap.ic_alpha;
        else if (name.startsWith("ib300"))
            iconId = R.mipmap.ic_ib300;
        else if (name.startsWith("k4"))
            iconId = R.mipmap.ic_kestrel;
        else if (name.contains("radbeacon"))
            iconId = R.mipmap.ic_radbeacon;
        else if (isLowEnergy)
            iconId = R.mipmap.ic_ble;

        // Stored under the address so it travels with the rest of this device's deviceData.
        deviceData.add(getAddress(), DataType.TYPE_MAJOR_STRING, typeMajor.toString());
    }

    @Override
    public String getName() {
        // Looks for a name in priority order: the name field (for example "RadBeacon", set while
        // parsing), a RadBeacon name taken from advertised data, an advertised device name, and
        // finally the system name from BTHelper.
        if (name != null) return name;
        String name;
        if ((name = deviceData.getStringWithoutLabel(getAddress(), DataType.RADBEACON_DEVICE_NAME)) != null) {
            return name;
        }
        if ((name = deviceData.getStringWithoutLabel(getAddress(), DataType.DEVICE_NAME)) != null) {
            return name;
        }
        return BTHelper.getName(bluetoothDevice);
    }

    @Override
    public String getAddress() {
        // The hardware address is the key for every deviceData entry written by this class.
        return bluetoothDevice.getAddress();
    }

    @Override
    public long getTimeRead() {
        return timeRead;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setSelected(boolean selected) {
        // On API levels below 18, selection only updates the base class state and no connection is
        // attempted.
        super.setSelected(selected);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // A first selection creates the BleDevice. Later selections reuse the existing one by
        // reconnecting, until close has set it back to null. Deselecting closes both the BLE and
        // classic connections.
        if (selected) {
            if (bleDevice == null)
                bleDevice = new BleDevice(this, bluetoothDevice);
            else
                bleDevice.reconnect();
        }
        else
            close();
    }

    public void sendCommand(String attributeAsString, byte[] values, BleDevice.WriteListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // The attribute is chosen by name through GattAttribute.fromString.
        GattAttribute attr = GattAttribute.fromString(attributeAsString);
        // When no connection exists yet, the command goes into the new device for sending once it
        // connects. In a state other than connected, only a reconnect is requested and these
        // values are not kept.
        if (bleDevice == null)
            bleDevice = new BleDevice(this, bluetoothDevice, new Tuple<>(attr, values), true);
        else if (bleDevice.getState() == BluetoothProfile.STATE_CONNECTED)
            bleDevice.write(attr, listener, "", values);
        else
            bleDevice.reconnect();
    }

    /**
     * Unlike sendCommand, this never creates or reconnects a BleDevice. It sends a CommandType
     * instead of raw bytes.
     */
    public void write(GattAttribute attribute, CommandType commandType, BleDevice.WriteListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // The write is silently skipped unless the device exists and is connected.
        if (bleDevice != null && bleDevice.getState() == BluetoothProfile.STATE_CONNECTED) {
            bleDevice.writeCommand(attribute, commandType, listener);
        }
    }

    @Override
    public void close() {
        // Closes both links and then drops both references, so the next setSelected or sendCommand
        // builds a fresh BleDevice.
        if (bleDevice != null) {
            bleDevice.close();
        }
        if (btDevice != null) {
            btDevice.close();
        }
        bleDevice = null;
        btDevice = null;
    }

    public void disconnect() {
        // Only the BLE link is disconnected. The BleDevice object is kept, so a later selection
        // reconnects it rather than creating a new one.
        if (bleDevice != null) {
            bleDevice.disconnect();
        }
    }

    void parseScanRecord(byte[] scanRecord) {
        if (DEBUG) LLog.d("Scanned Bluetooth: " + bluetoothDevice.getName()+ ", address: " + bluetoothDevice.getAddress() + ", record: " + StringUtil.toHex(scanRecord));

        // Each parsed packet restamps the whole deviceData set with the current time, even if no
        // structure in it is recognised.
        deviceData.setTime(System.currentTimeMillis());

        // Walks advertising structures laid out as a length byte followed by that many bytes, the
        // first being the type. A length of 5 at index 0, for example, covers indices 1 to 5, and
        // the next structure starts at index 6.
        for (int iCount = 0; iCount < scanRecord.length; ) {
            int dataLen = scanRecord[iCount] & 0xFF;

            // A zero length byte marks the padding after the last structure.
            if (dataLen == 0) // no more data!
                break;

            // Stops when a structure's last byte, at index iCount + dataLen, would fall outside
            // the array, so no read starts past the end.
            if (iCount + dataLen >= scanRecord.length)
                break;

            Tuple<ScanRecordType, String> type = ScanRecordType.stringFromId(scanRecord[iCount + 1]);

            if (DEBUG) LLog.d("Scan record type =" + type.t1().toString());
            // offset points at the first payload byte after the length and type bytes.
            int offset = iCount + 2;
            switch (type.t1()) {
	            case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
	                // At least two payload bytes are needed for the 16-bit company identifier.
	                if (scanRecord.length < offset + 2) break;
	                int manufacturerId = Numbers.getUInt16(scanRecord, offset);

                    BleManufacturer manufacturer = BleManufacturer.fromId(manufacturerId);
	                if (DEBUG) LLog.d(manufacturer.toString() + ", value = " + StringUtil.toHex(scanRecord, offset, 18));
                    deviceData.add(getAddress(), DataType.MANUFACTURER_ID, manufacturer.getLabel());
                    switch (manufacturer) {
                        case TEXAS_INSTRUMENTS_INC:
                            iconId = R.mipmap.ic_sensortag;
                            // Key bits are read from absolute index 13 of the record, not relative
                            // to offset. Bit 0 is the left key, bit 1 the right key and bit 2 the
                            // reed relay. For example, 0x05 gives left 1, right 0 and relay 1.
                            if (scanRecord.length < 14) break;
                            int keys = Numbers.getByte(scanRecord, 13);
                            deviceData.add(getAddress(), DataType.TI_LEFT_KEY, (keys & 0x01));
                            deviceData.add(getAddress(), DataType.TI_RIGHT_KEY, (keys & 0x02) >> 1);
                            deviceData.add(getAddress(), DataType.TI_REED_RELAY, (keys & 0x04) >> 2);
                            break;
                        case RADIUS_NETWORKS:
                            iconId = R.mipmap.ic_radbeacon;
                            // Setting the name field makes getName return "RadBeacon" from now on,
                            // ahead of any advertised name.
                            name = "RadBeacon";
                            // falls through to the iBeacon fields
                        default:
                            // Reads the iBeacon layout: a 16-bit prefix at +2, a 16-byte UUID at
                            // +4, major at +20, minor at +22 and power at +24. The highest byte
                            // read is offset + 24, so 25 bytes from offset must be present.
                            if (scanRecord.length < offset + 25) break;
                            deviceData.add(getAddress(), DataType.IBEACON_ADVERTISEMENT, String.format("%X", Numbers.getUInt16(scanRecord, offset + 2)));
                            deviceData.add(getAddress(), DataType.IBEACON_MAJOR, Numbers.getUInt16(scanRecord, offset + 20));
                            deviceData.add(getAddress(), DataType.IBEACON_UUID, StringUtil.toHex(scanRecord, offset + 4, 16));
                            deviceData.add(getAddress(), DataType.IBEACON_MINOR, Numbers.getUInt16(scanRecord, offset + 22));
                            deviceData.add(getAddress(), DataType.IBEACON_POWER, Numbers.getUInt8(scanRecord, offset + 24));
                            break;
                    }
                    // Scan updates are pushed to listeners only while the device is selected.
                    // Otherwise they just collect in deviceData.
                    if (isSelected()) {
                        Man.fireData(this, deviceData, true);
                    }
	                break;

                case DATA_TYPE_PELBENIX_SCANDATA:
                    // Nine payload bytes, offset through offset + 8, are read in both layouts.
                    if (scanRecord.length < offset + 9) break;
                    int magnetPartialStrokes = Numbers.getUInt16(scanRecord, offset + 0);
                    // Bit 15 of the first word chooses the layout. When it is set, the low 15 bits
                    // count partial strokes, so 0x8003 gives 3. When it is clear, the same word is
                    // read as a signed rotation speed in hundredths, so 250 gives 2.5.
                    if ((magnetPartialStrokes & 0x8000) == 0x8000) {
                        int magnetUsedVolume = Numbers.getUInt16(scanRecord, offset + 2);
                        int magnetStartAngle = Numbers.getUInt8(scanRecord, offset + 4);
                        int magnetEndAngle = Numbers.getUInt8(scanRecord, offset + 5);

                        deviceData.add(getAddress(), DataType.SOAPSENSE_PARTIAL_STROKES_REFILL_2, magnetPartialStrokes & (0x7FFF));
                        deviceData.add(getAddress(), DataType.SOAPSENSE_USED_VOLUME, 0.00002f * magnetUsedVolume);
                        deviceData.add(getAddress(), DataType.ROTATION_MIN, 0.1f * magnetStartAngle);
                        deviceData.add(getAddress(), DataType.ROTATION_MAX, 0.1f * magnetEndAngle);
                    } else {
                        int stdDev = Numbers.getUInt8(scanRecord, offset + 4);
                        int stdDevRot  = Numbers.getUInt8(scanRecord, offset + 5);
                        int rotationSpeed = Numbers.getSInt16(scanRecord, offset + 0);
                        int rotationSpeedOff = Numbers.getSInt16(scanRecord, offset + 2);
                        deviceData.add(getAddress(), DataType.ROTATION_SPEED, 0.01f * rotationSpeed);
                        deviceData.add(getAddress(), DataType.SOAPSENSE_ROTATION_SPEED_OFFSET, 0.01f * rotationSpeedOff);
                        deviceData.add(getAddress(), DataType.STANDARD_DEVIATION, 0.1f * stdDev);
                        deviceData.add(getAddress(), DataType.STANDARD_DEVIATION_2, 0.1f * stdDevRot);
                    }

                    // These last three bytes share the same positions in both layouts.
                    int startAngle = Numbers.getUInt8(scanRecord, offset + 6);
                    int endAngle = Numbers.getUInt8(scanRecord, offset + 7);
                    int calibration = Numbers.getUInt8(scanRecord, offset + 8);
                    deviceData.add(getAddress(), DataType.ROTATION_ACCELERO_MIN, 0.1f * startAngle);
                    deviceData.add(getAddress(), DataType.ROTATION_ACCELERO_MAX, 0.1f * endAngle);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_CALIBRATION_RESULT, calibration);
                    if (isSelected()) {
                        Man.fireData(this, deviceData, true);
                    }
                    break;
                case DATA_TYPE_PELBENIX_SOAPDATA:
                    // Reads payload bytes from offset through offset + 25, the battery byte.
                    if (scanRecord.length < offset + 26) break;
                    // Replaces any manufacturer label stored earlier for this address with the
                    // FOOOM_FOAMTUNING_ID label.
                    deviceData.add(getAddress(), DataType.MANUFACTURER_ID, BleManufacturer.FOOOM_FOAMTUNING_ID.getLabel());
                    iconId = R.mipmap.ic_soap;

                    int angleX = Numbers.getSInt16(scanRecord, offset+ 0);
                    int angleX2 = Numbers.getSInt16(scanRecord, offset + 2);
                    int angleRaw = Numbers.getUInt8(scanRecord, offset + 4);
                    int totalStrokes = Numbers.getUInt24(scanRecord, offset + 5);
                    int acceleration = Numbers.getUInt16(scanRecord, offset + 8);
                    int partialStrokes = Numbers.getUInt16(scanRecord, offset + 10);
                    int refills = Numbers.getUInt16(scanRecord, offset + 12);
                    int usedVolume = Numbers.getUInt16(scanRecord, offset + 14);
                    int usedCount = Numbers.getUInt16(scanRecord, offset + 16);
                    int minAngle = Numbers.getUInt16(scanRecord, offset + 18);
                    long timeSinceRefill = Numbers.getUInt16(scanRecord, offset + 20);

                    // Bit 15 chooses the unit, and the result is in milliseconds either way.
                    // 0x8005 means 5 seconds and becomes 5000 ms, while 2 means 2 hours and
                    // becomes 7,200,000 ms.
                    if ((timeSinceRefill & 0x8000) == 0x8000) {
                        timeSinceRefill = 1000L * (timeSinceRefill & 0x7FFF);
                    } else {
                        timeSinceRefill *= 3600000L;
                    }
                    long tenthsAlive = Numbers.getUInt24(scanRecord, offset + 22);
                    // Bit 23 chooses the unit, and the result is in milliseconds. 0x800010 means
                    // 16 tenths of a second and becomes 1600 ms, while 3 means 3 days and becomes
                    // 259,200,000 ms.
                    if ((tenthsAlive & 0x800000) == 0x800000) {
                        tenthsAlive = 100L * (tenthsAlive & 0x7FFFFF);
                    } else {
                        tenthsAlive *= 86400000L;
                    }

                    int battery = Numbers.getUInt8(scanRecord, offset + 25);

                    deviceData.add(getAddress(), DataType.SOAPSENSE_MIN_ANGLE, 0.01f * minAngle);
                    deviceData.add(getAddress(), DataType.ROTATION_ACCELERO, 0.01f * angleX);
                    deviceData.add(getAddress(), DataType.ROTATION, 0.01f * angleX2);
                    deviceData.add(getAddress(), DataType.ROTATION_RAW, 0.1f * angleRaw);
                    // Scales the raw count so that 16384 maps to 9.81. A raw value of 8192, for
                    // example, gives 4.905.
                    deviceData.add(getAddress(), DataType.ACCELERATION, 9.81f * acceleration / 16384.0f);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_TOTAL_STROKES, totalStrokes);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_PARTIAL_STROKES_REFILL, partialStrokes);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_REFILLS, refills);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_USED_VOLUME_ACCELERO, 0.00002f * usedVolume);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_USED_COUNT, usedCount);
                    deviceData.add(getAddress(), DataType.SOAPSENSE_TIME_SINCE_REFILL, timeSinceRefill);
                    deviceData.add(getAddress(), DataType.TIME_ACTIVITY, tenthsAlive);
                    deviceData.add(getAddress(), DataType.BATTERY_LEVEL, 0.1f * battery);

                    if (isSelected()) {
                        Man.fireData(this, deviceData, true);
                    }
                    break;

                case DATA_TYPE_PELBENIX_MTAG:
                    // Every field in this branch is read from absolute positions 5 through 20 of
                    // the record, not relative to offset. That is why the check is on the total
                    // record length of 21.
                    if (scanRecord.length < 21) break;
                    iconId = R.mipmap.ic_sensortag;
                    int rawObject = Numbers.getUInt16(scanRecord, 11);
                    int rawAmbient = Numbers.getUInt16(scanRecord, 13);
                    deviceData.add(getAddress(), DataType.TEMPERATURE_OBJECT, 1.0 * rawObject / 128.0);
                    deviceData.add(getAddress(), DataType.TEMPERATURE_IR, 1.0 * rawAmbient / 128.0);

                    int rawTemp = Numbers.getUInt16(scanRecord, 5);
                    int rawHum = Numbers.getUInt16(scanRecord, 7);
                    // A raw temperature of 32768 gives -40 + 82.5 = 42.5. Humidity comes out as a
                    // fraction from 0 to below 1, which is the form the vapour-pressure step below
                    // needs.
                    double temperature = -40.0 + 165.0 * rawTemp / 65536.0;
                    double humidity = 1.0 * rawHum/ 65536.0;
                    deviceData.add(getAddress(), DataType.HUMIDITY, humidity);
                    deviceData.add(getAddress(), DataType.TEMPERATURE, temperature);

                    int rawLight = Numbers.getUInt16(scanRecord, 9);
                    // The top 4 bits are a power-of-two exponent and the low 12 bits a mantissa in
                    // hundredths. 0x1064, for example, gives mantissa 100 and exponent 1, so 0.01
                    // * 100 * 2 = 2.0.
                    int mantissa = rawLight & 0x0FFF;
                    int exponent = (rawLight & 0xF000) >> 12;
                    double light = 0.01 * mantissa * Math.pow(2, exponent);
                    deviceData.add(getAddress(), DataType.LIGHT, light);

                    int rawTemperatureValue = Numbers.getUInt24(scanRecord,  15);
                    int rawPressureValue = Numbers.getUInt24(scanRecord, 18);
                    double pressure = 1.0 * rawPressureValue;
                    deviceData.add(getAddress(), DataType.AIR_PRESSURE, pressure);
                    // The temperature variable is reused here. From this point it holds the second
                    // sensor's reading, and the density calculation below uses that value, not the
                    // first one.
                    temperature = 0.01 * rawTemperatureValue;
                    deviceData.add(getAddress(), DataType.TEMPERATURE_2, temperature);

                    double tKelvin = temperature + 273.15;
                    // Saturation vapour pressure from the temperature in degrees Celsius.
                    // Multiplying by the humidity fraction gives the partial vapour pressure,
                    // which is split out of the total pressure below.
                    double pSaturation = 611.21*Math.exp((18.678-(temperature/234.5))*(temperature/(temperature+257.14)));

                    double pVapor = humidity * pSaturation;
                    double pDryAir = pressure - pVapor;
                    // Density of moist air: the dry-air and water-vapour partial pressures, each
                    // divided by its specific gas constant times the absolute temperature, then
                    // added together.
                    double rho = pDryAir/(tKelvin*R_SPECIFIC_AIR) + pVapor/(tKelvin*R_SPECIFIC_WATER);

                    deviceData.add(getAddress(), DataType.RHO, rho);
                    // Unlike the other branches, this one fires data whether or not the device is
                    // selected, and it marks the device as a beacon.
                    Man.fireData(this, deviceData, true);
                    beacon = true;
                    break;
	            default:
		            break;
            }
            // Skips the length byte plus dataLen bytes of type and payload. Unrecognised types are
            // skipped this way as well.
            iCount += dataLen + 1;
        }
    }

    /**
     * Specific gas constants for dry air and water vapour, in J/(kg·K), used by the density
     * calculation above.
     */
    private static final double R_SPECIFIC_AIR = 287.058;
    private static final double R_SPECIFIC_WATER = 461.495;

    @Override
    public void onDeviceState(Device device, Device.StateInfo state) {
        switch (state) {
            case CLOSED:
                // A reference is cleared only if the closed device is the current one, so a stale
                // instance closing late cannot drop a newer connection.
                if (device == bleDevice)
                    bleDevice = null;
                if (device == btDevice)
                    btDevice = null;
                break;
        }
        Man.fireState(this, state);
    }

    @Override
    public void onDeviceData(Device device, Data data) {
        // A successful data packet resets the reconnect counter and moves timeRead to the packet's
        // own time. Only the new packet, not the merged set, is sent to listeners.
        reconnectCount = 0;
        timeRead = data.getTime();
        deviceData.merge(data);
        Man.fireData(this, data, true);
    }

    @Override
    public void onCommandDone(Device device, String commandId, byte[] data, boolean success, boolean closeOnDone) {
        LLog.d("Result of command for " + commandId + " = " +success);
        // A one-byte SOAP_CONFIG result with any bit set is answered with a single zero byte. If
        // that write is accepted, the method returns before the closeOnDone handling. If bleDevice
        // is null or the write is refused, the method falls through to it.
        if (commandId.equals(GattAttribute.SOAP_CONFIG.toString()) && data.length == 1 && data[0] != 0) {
            // The toast is shown only when the result byte has the SoapConfig.CALIBRATE_COMMAND
            // bit set.
            if ((data[0] & SoapConfig.CALIBRATE_COMMAND) > 0)
                ToastHelper.showToastLong(R.string.calibrationRunning);
            LLog.d("Sending confirmation command " +commandId);
            if (bleDevice != null &&  bleDevice.write(GattAttribute.SOAP_CONFIG, null, "Confirmation", new byte[] {(byte) 0})) {
                return;
            }
        }
        // Dropping the reference after closing means the next selection or sendCommand builds a
        // new BleDevice.
        if (closeOnDone) {
            if (bleDevice != null) {
                bleDevice.close();
                bleDevice = null;
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public DeviceType getDeviceType() {
        // BluetoothDevice.getType exists only from API 18, so older platforms report TYPE_UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return DeviceType.TYPE_UNKNOWN;
        return DeviceType.fromBluetoothDeviceTypeInt(bluetoothDevice.getType());
    }

    @Override
    public int getIconId() {
        // May be changed after construction by parseScanRecord, so callers should re-read it after
        // each scan.
        return iconId;
    }

    @Override
    public boolean isBeacon() {
        return beacon;
    }

    /**
     * Package-visible setter for callers in this package, separate from the timestamps set by
     * scans and by onDeviceData.
     */
    void setTimeRead(long timeRead) {
        this.timeRead = timeRead;
    }
}
