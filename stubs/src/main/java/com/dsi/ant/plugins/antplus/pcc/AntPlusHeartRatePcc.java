// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Gives heart rate sensor access whose receivers are only stored by type, not fed by a plugin
 * service as in the library.
 */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {

    /**
     * Holds only UNRECOGNIZED, unlike the library's DataState, which names further states.
     */
    public enum DataState {
        UNRECOGNIZED
    }

    public enum RrFlag {
        UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface IPage4AddtDataReceiver {
        void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerSpecificByte,
                BigDecimal previousHeartBeatEventTime);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal rrInterval, RrFlag flag);
    }

    public AntPlusHeartRatePcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximity,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return request(AntPlusHeartRatePcc.class, antDeviceNumber, false, resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        subscribe(IHeartRateDataReceiver.class, receiver);
    }

    public void subscribePage4AddtDataEvent(IPage4AddtDataReceiver receiver) {
        subscribe(IPage4AddtDataReceiver.class, receiver);
    }

    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) {
        subscribe(ICalculatedRrIntervalReceiver.class, receiver);
    }

    public void subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver) {
        subscribe(AntPlusCommonPcc.IRssiReceiver.class, receiver);
    }
}
