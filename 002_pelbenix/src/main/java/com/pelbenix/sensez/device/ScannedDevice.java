package com.pelbenix.sensez.device;

import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.util.Tuple;

/**
 * One entry of the device list: a device found by a scan, or one of the phone's own sensors.
 * Its data is kept in deviceData, and selecting it asks the subclass to connect.
 */
public abstract class ScannedDevice {
    protected final Data deviceData = new Data();
    /**
     * A name that overrides the one the subclass derives, null until one is known.
     */
    protected String name = null;
    private boolean selected = false;
    private boolean expanded = false;

    public abstract String getName();
    public abstract String getAddress();
    public abstract DeviceType getDeviceType();
    public abstract int getIconId();

    public void close() {
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Data getData() {
        return deviceData;
    }

    public long getTimeRead() {
        return deviceData.getTime();
    }

    public boolean isBeacon() {
        return false;
    }

    /**
     * True when the row's details are shown and any of the given types is among its data.
     */
    public boolean isDataTypeInView(DataType... dataTypes) {
        if (!expanded || dataTypes == null) return false;
        for (DataType dataType : dataTypes) {
            if (deviceData.getDataTypes().contains(dataType)) return true;
        }
        return false;
    }

    /**
     * The names and the values of this device's data, one per line, for the row's two detail
     * columns; null while it has no data.
     */
    public Tuple<String, String> toNameValueString() {
        return deviceData.toNameValueString(getAddress());
    }

    @Override
    public String toString() {
        return getName() + " (" + getAddress() + ")";
    }
}
