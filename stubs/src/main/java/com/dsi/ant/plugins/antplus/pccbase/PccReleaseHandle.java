// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One access request, live from requestAccess until close. The side playing the radio finds it
 * with {@link #live} and answers it with {@link #reportResult} and {@link #reportDeviceState}.
 */
public class PccReleaseHandle<T extends AntPluginPcc> {
    private static final List<PccReleaseHandle<?>> LIVE = new CopyOnWriteArrayList<>();

    public final Class<T> pccType;
    public final int antDeviceNumber;
    /** The flag requestAccess got for a combined speed-and-cadence sensor; false where it takes none. */
    public final boolean combinedSensor;
    private final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver;
    private final AntPluginPcc.IDeviceStateChangeReceiver stateReceiver;
    private volatile T pcc = null;
    private volatile boolean closed = false;

    PccReleaseHandle(Class<T> pccType, int antDeviceNumber, boolean combinedSensor,
            AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver, AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        this.pccType = pccType;
        this.antDeviceNumber = antDeviceNumber;
        this.combinedSensor = combinedSensor;
        this.resultReceiver = resultReceiver;
        this.stateReceiver = stateReceiver;
        LIVE.add(this);
    }

    /** Requests not yet closed, oldest first. */
    public static List<PccReleaseHandle<?>> live() {
        return new ArrayList<>(LIVE);
    }

    /** Requests not yet closed for the given pcc class, oldest first. */
    @SuppressWarnings("unchecked")
    public static <P extends AntPluginPcc> List<PccReleaseHandle<P>> live(Class<P> pccType) {
        List<PccReleaseHandle<P>> list = new ArrayList<>();
        for (PccReleaseHandle<?> handle : LIVE)
            if (handle.pccType == pccType) list.add((PccReleaseHandle<P>) handle);
        return list;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Hands the access result to the app; a pcc granted with SUCCESS is released on close. Ignored once closed. */
    public void reportResult(T result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
        if (closed) return;
        if (resultCode == RequestAccessResult.SUCCESS) pcc = result;
        resultReceiver.onResultReceived(result, resultCode, initialDeviceState);
    }

    /** Hands a device state change to the app. Ignored once closed. */
    public void reportDeviceState(DeviceState newDeviceState) {
        if (!closed) stateReceiver.onDeviceStateChange(newDeviceState);
    }

    public void close() {
        closed = true;
        LIVE.remove(this);
        T granted = pcc;
        if (granted != null) granted.release();
    }
}
