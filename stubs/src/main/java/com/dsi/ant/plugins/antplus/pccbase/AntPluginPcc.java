// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A granted connection to one device. The side playing the radio builds it, hands it over through
 * {@link PccReleaseHandle#reportResult}, and calls the receivers the app subscribed, fetched with
 * {@link #getReceiver}. Once its request is closed it drops its receivers and takes no new ones.
 */
public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final int antDeviceNumber;
    private final String deviceName;
    private final Map<Class<?>, Object> receivers = new ConcurrentHashMap<>();
    private volatile boolean released = false;

    protected AntPluginPcc(int antDeviceNumber, String deviceName) {
        this.antDeviceNumber = antDeviceNumber;
        this.deviceName = deviceName;
    }

    public static String getMissingDependencyName() {
        return "ANT+ Plugins Service";
    }

    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.plugins.antplus";
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The receiver last subscribed under the given receiver type, or null. */
    public <R> R getReceiver(Class<R> type) {
        return type.cast(receivers.get(type));
    }

    protected <R> void subscribe(Class<R> type, R receiver) {
        if (!released) receivers.put(type, receiver);
    }

    protected boolean isReleased() {
        return released;
    }

    void release() {
        released = true;
        receivers.clear();
    }

    protected static <T extends AntPluginPcc> PccReleaseHandle<T> request(Class<T> pccType, int antDeviceNumber,
            boolean combinedSensor, IPluginAccessResultReceiver<T> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return new PccReleaseHandle<>(pccType, antDeviceNumber, combinedSensor, resultReceiver, stateReceiver);
    }
}
