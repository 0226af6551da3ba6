// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    public interface IMotionAndCadenceDataReceiver {
        void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedallingStopped);
    }

    public AntPlusBikeCadencePcc(int antDeviceNumber, String deviceName, boolean combinedSensor) {
        super(antDeviceNumber, deviceName, combinedSensor);
    }

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber, int searchProximity,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // This stub ignores context and searchProximity; the plugin library uses the context to
        // connect to its service and the proximity to limit the device search.
        return request(AntPlusBikeCadencePcc.class, antDeviceNumber, isSpdCadCombinedSensor, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        subscribe(ICalculatedCadenceReceiver.class, receiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        subscribe(IRawCadenceDataReceiver.class, receiver);
    }

    public void subscribeMotionAndCadenceDataEvent(IMotionAndCadenceDataReceiver receiver) {
        subscribe(IMotionAndCadenceDataReceiver.class, receiver);
    }
}
