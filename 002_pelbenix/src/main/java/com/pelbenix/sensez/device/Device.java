/*
 * Base for every sensor source; it fans readings, state changes and command results out to a set
 * of listeners. State and command events are handed to SleepAndWake.runInMain, while data is
 * delivered directly on the calling thread. Two static fields are shared by all devices. One is a
 * pause flag, which starts true, so no data goes out until setPausing(false) is called. The other
 * is a merged store of every reading, which getDoubleValue reads back.
 */
package com.pelbenix.sensez.device;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;

import java.util.HashSet;
import java.util.Set;

/**
 * This class fires the Data that are read from the Device.
 */

public abstract class Device {
    /**
     * HashSet, so registering the same listener twice keeps one copy.
     */
    private final Set<Listener> listeners = new HashSet<>();
    /**
     * Last merged readings of this device only, used to suppress repeats.
     */
    private Data data = new Data();
    /**
     * Readings merged from all devices, including ones suppressed as repeats.
     */
    private static Data allData = new Data();
    protected boolean singleCall = false;

    private static boolean pausing = true;

    public interface Listener {
        void onDeviceState(Device device, StateInfo stateInfo);
        void onDeviceData(Device device, Data data);
        void onCommandDone(Device device, String sensorType, byte[] token, boolean ok, boolean singleCall);
    }

    public enum StateInfo {
        /**
         * fromDeviceState never yields CONNECTED, DISCONNECTED or COMS; subclasses must fire those
         * directly.
         */
        CONNECTED, DISCONNECTED, COMS, DEAD, CLOSED, SEARCHING, TRACKTING, PROCESSING_REQUEST, UNRECOGNIZED;

        public static StateInfo fromDeviceState(DeviceState deviceState) {
            switch (deviceState) {
                case DEAD: return DEAD;
                case CLOSED: return CLOSED;
                case SEARCHING: return SEARCHING;
                case TRACKING: return TRACKTING;
                case PROCESSING_REQUEST: return PROCESSING_REQUEST;
                default: return UNRECOGNIZED;
            }
        }
    }

    abstract public String getAddress();

    public Device(Listener listener) {
        listeners.add(listener);
    }

    /**
     * After this, all fire methods still run but reach no listener.
     */
    public void close() {
        listeners.clear();
    }

    public static void setPausing(boolean pause) {
        LLog.d("Device pausing = " + pause);
        pausing = pause;
    }

    public static boolean isPausing() { return pausing; }

    protected void fireState(final StateInfo state) {
        SleepAndWake.runInMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener: listeners) {
                    listener.onDeviceState(Device.this, state);
                }
            }
        }, "Device.fireState");
    }

    /**
     * singleCall is read when the runnable executes, not when this is called, so a later change
     * before delivery is what listeners see.
     */
    protected void fireCommandDone(final String sensorType, final byte[] token, final boolean ok) {
        SleepAndWake.runInMain(new Runnable() {
            @Override
            public void run() {
                for (Listener listener: listeners) {
                    listener.onCommandDone(Device.this, sensorType, token, ok, singleCall);
                }
            }
        }, "Device.fireCommandDone");
    }

    protected boolean fireData(Data data) {
        return fireData(data, true);
    }

    /**
     * Returns true only when listeners were actually called; false means paused, empty, or
     * suppressed because mergeCheckEqual reported no change. allData is merged before that check
     * so getDoubleValue stays current even for suppressed readings.
     */
    protected boolean fireData(final Data data, boolean minimize) {
        if (pausing) return false;
        if (data == null || !data.hasData()) return false;
        allData.merge(data);
        if (minimize && this.data.mergeCheckEqual(data, false)) return false;

        for (Listener listener: listeners) {
            listener.onDeviceData(Device.this,  data);
        }

        return true;
    }

    public static double getDoubleValue(DataType dataType) {
        return allData.getDouble(null, dataType);
    }
}
