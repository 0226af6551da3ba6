package com.pelbenix.sensez.device;

import com.pelbenix.sensez.ant.AntMan;
import com.pelbenix.sensez.bluetooth.BlueMan;
import com.pelbenix.sensez.internal.InternalScannedDevice;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hub between the devices and the screen: it keeps the latest data the devices fire, per
 * address and type, lists the scanned devices and tells its listener, on the main thread, what
 * changed.
 */
public class Man {
    public interface Listener {
        void onScanned(ScannedDevice device, boolean isNew);
        /**
         * New data or a new state of the device.
         */
        void onDeviceChanged(ScannedDevice device);
        void onScanning(ScanManager.ScanType scanType, boolean scanning);
    }

    private static final Data allData = new Data();
    private static Listener listener = null;
    private static boolean showNew = false;
    private static List<ScannedDevice> internalDevices = null;

    public static void setListener(Listener listener) {
        Man.listener = listener;
    }

    /**
     * Whether new data is being shown, i.e. the screen is in front.
     */
    public static boolean isShowNew() {
        return showNew;
    }

    public static void setShowNew(boolean showNew) {
        Man.showNew = showNew;
    }

    /**
     * The devices of every scan manager and the phone's own sensors. A null whiteList lists all,
     * else only the addresses it holds; beacons are left out unless withBeacons.
     */
    public static List<ScannedDevice> getScannedDevices(String[] whiteList, boolean withBeacons) {
        if (internalDevices == null) internalDevices = InternalScannedDevice.listAvailable();
        List<ScannedDevice> all = new ArrayList<>(internalDevices);
        all.addAll(AntMan.getInstance().getScannedDevices());
        all.addAll(BlueMan.getInstance().getScannedDevices());
        List<String> addresses = whiteList == null ? null : Arrays.asList(whiteList);
        List<ScannedDevice> list = new ArrayList<>();
        for (ScannedDevice device : all) {
            if (addresses != null && !addresses.contains(device.getAddress())) continue;
            if (!withBeacons && device.isBeacon()) continue;
            list.add(device);
        }
        return list;
    }

    public static void fireData(final ScannedDevice device, Data data, boolean update) {
        allData.merge(data);
        if (update) fireChanged(device);
    }

    public static void fireState(ScannedDevice device, Device.StateInfo state) {
        device.getData().add(device.getAddress(), DataType.STATE, state.toString());
        fireChanged(device);
    }

    private static void fireChanged(final ScannedDevice device) {
        SleepAndWake.runInMain(() -> {
            if (listener != null) listener.onDeviceChanged(device);
        }, "Man.fireChanged");
    }

    public static void fireScanned(final ScannedDevice device, final boolean isNew) {
        SleepAndWake.runInMain(() -> {
            if (listener != null) listener.onScanned(device, isNew);
        }, "Man.fireScanned");
    }

    public static void fireScanning(final ScanManager.ScanType scanType, final boolean scanning) {
        LLog.d("Scanning " + scanType + " = " + scanning);
        SleepAndWake.runInMain(() -> {
            if (listener != null) listener.onScanning(scanType, scanning);
        }, "Man.fireScanning");
    }

    public static long getLong(String address, DataType dataType) {
        return allData.getLong(address, dataType);
    }

    /**
     * NaN while no value is there.
     */
    public static double getDouble(String address, DataType dataType) {
        return allData.getDouble(address, dataType);
    }

    public static int getInt(String address, DataType dataType) {
        return allData.getInt(address, dataType);
    }

    /**
     * Closes the scan managers and the phone's sensors, and forgets the listener.
     */
    public static void close() {
        listener = null;
        AntMan.getInstance().close();
        BlueMan.getInstance().close();
        if (internalDevices != null) {
            for (ScannedDevice device : internalDevices) device.close();
        }
        internalDevices = null;
    }
}
