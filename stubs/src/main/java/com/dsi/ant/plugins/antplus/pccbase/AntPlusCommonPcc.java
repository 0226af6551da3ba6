// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Base of the pccs that carry the common data pages. */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> evtFlags, int rssi);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] rawDataBytes);
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    protected AntPlusCommonPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    /**
     * Each subscribe call here only records the receiver, replacing any earlier one of that type,
     * and does nothing once the pcc is released. No event reaches it unless the test side fetches
     * and calls it, unlike the library.
     */
    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        subscribe(IManufacturerIdentificationReceiver.class, receiver);
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        subscribe(IProductInformationReceiver.class, receiver);
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
        subscribe(IManufacturerSpecificDataReceiver.class, receiver);
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        subscribe(IBatteryStatusReceiver.class, receiver);
    }
}
