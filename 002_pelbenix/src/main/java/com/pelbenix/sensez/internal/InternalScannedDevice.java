/*
 * The list entry of one of the phone's sensors, which ties selection to the sensor's device.
 * Selecting creates the device with this entry as its listener, and deselecting or close() closes
 * the device and drops it. The device's states and data come back through the Device.Listener
 * methods, which merge the data into this entry and pass it on to Man.
 */
package com.pelbenix.sensez.internal;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.DeviceType;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The list entry of one of the phone's own sensors. Selecting it creates its device, deselecting
 * closes it.
 */
public class InternalScannedDevice extends ScannedDevice implements Device.Listener {
    private final InternalType type;
    /**
     * Null while the entry is not selected; there is at most one device per entry.
     */
    private InternalDevice device = null;

    private InternalScannedDevice(InternalType type) {
        this.type = type;
    }

    /**
     * One entry for each sensor that is available now.
     */
    public static List<ScannedDevice> listAvailable() {
        List<ScannedDevice> list = new ArrayList<>();
        for (InternalType type : InternalType.values()) {
            // Sensors are checked at call time, and Man keeps the list until Man.close(), so a
            // sensor that becomes available later shows up only after that.
            if (type.available()) list.add(new InternalScannedDevice(type));
        }
        return list;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting an entry that already has a device does not create a second one.
        if (selected && device == null) {
            device = type.create(this);
        } else if (!selected) {
            close();
        }
    }

    @Override
    public void close() {
        // Does nothing when no device is open; clearing the field lets a later selection create a
        // new device.
        if (device != null) device.close();
        device = null;
    }

    @Override
    public String getName() {
        return getAddress();
    }

    @Override
    public String getAddress() {
        return StringUtil.proper(type.name());
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.INTERNAL;
    }

    @Override
    public int getIconId() {
        return R.mipmap.ic_phone;
    }

    @Override
    public void onDeviceState(Device device, Device.StateInfo stateInfo) {
        Man.fireState(this, stateInfo);
    }

    @Override
    public void onDeviceData(Device device, Data data) {
        // The data goes into this entry's own data and into Man's store, and update is true, so
        // the row is redrawn.
        deviceData.merge(data);
        Man.fireData(this, data, true);
    }

    @Override
    public void onCommandDone(Device device, String sensorType, byte[] token, boolean ok, boolean singleCall) {
    }
}
