// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** Base of the pccs that carry the legacy common pages. */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface ICumulativeOperatingTimeReceiver {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    protected AntPlusLegacyCommonPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    /**
     * Only stores the receiver for the test side to call; unlike the library, no operating-time
     * data arrives from a device.
     */
    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver) {
        subscribe(ICumulativeOperatingTimeReceiver.class, receiver);
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        subscribe(IManufacturerAndSerialReceiver.class, receiver);
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        subscribe(IVersionAndModelReceiver.class, receiver);
    }
}
