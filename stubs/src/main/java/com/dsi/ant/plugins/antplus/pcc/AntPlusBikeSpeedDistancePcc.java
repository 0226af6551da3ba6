// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Registers a bike speed sensor's receivers. The stub only stores each one under its interface
 * type for the test side to call, while the library delivers the data from the plugin service.
 */
public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {

    /** Speed computed with the wheel circumference (m) given at construction. */
    public abstract static class CalculatedSpeedReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed);
    }

    /** Distance computed with the wheel circumference (m) given at construction. */
    public abstract static class CalculatedAccumulatedDistanceReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedAccumulatedDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedAccumulatedDistance);
    }

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    public interface IMotionAndSpeedDataReceiver {
        void onNewMotionAndSpeedData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedallingStopped);
    }

    public AntPlusBikeSpeedDistancePcc(int antDeviceNumber, String deviceName, boolean combinedSensor) {
        super(antDeviceNumber, deviceName, combinedSensor);
    }

    /**
     * Context and searchProximity go unused here; the library uses them to bind its service and to
     * limit the search.
     */
    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber, int searchProximity,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return request(AntPlusBikeSpeedDistancePcc.class, antDeviceNumber, isSpdCadCombinedSensor, resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        subscribe(CalculatedSpeedReceiver.class, receiver);
    }

    public void subscribeCalculatedAccumulatedDistanceEvent(CalculatedAccumulatedDistanceReceiver receiver) {
        subscribe(CalculatedAccumulatedDistanceReceiver.class, receiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        subscribe(IRawSpeedAndDistanceDataReceiver.class, receiver);
    }

    public void subscribeMotionAndSpeedDataEvent(IMotionAndSpeedDataReceiver receiver) {
        subscribe(IMotionAndSpeedDataReceiver.class, receiver);
    }
}
