// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Base of the bike speed and cadence pccs. */
public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc {

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage, BatteryStatus batteryStatus);
    }

    private final boolean combinedSensor;

    protected AntPlusBikeSpdCadCommonPcc(int antDeviceNumber, String deviceName, boolean combinedSensor) {
        super(antDeviceNumber, deviceName);
        this.combinedSensor = combinedSensor;
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return combinedSensor;
    }

    /**
     * Only stores the receiver; unlike the library, nothing here delivers battery events to it.
     */
    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        subscribe(IBatteryStatusReceiver.class, receiver);
    }
}
