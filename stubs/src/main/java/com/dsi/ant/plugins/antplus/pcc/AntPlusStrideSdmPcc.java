// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Gives stride sensor access. Each subscribe call only stores the receiver by its interface type,
 * and nothing here sends data, unlike the library, where the plugin service calls it.
 */
public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {

    /**
     * Each of these three enums holds only UNRECOGNIZED, while the library's versions name real
     * locations, health and use states.
     */
    public enum SensorLocation {
        UNRECOGNIZED
    }

    public enum SensorHealth {
        UNRECOGNIZED
    }

    public enum SensorUseState {
        UNRECOGNIZED
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IComputationTimestampReceiver {
        void onNewComputationTimestamp(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastComputation);
    }

    public interface IDataLatencyReceiver {
        void onNewDataLatency(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal updateLatency);
    }

    public interface ISensorStatusReceiver {
        void onNewSensorStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, SensorLocation sensorLocation,
                BatteryStatus batteryStatus, SensorHealth sensorHealth, SensorUseState useState);
    }

    public interface ICalorieDataReceiver {
        void onNewCalorieData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeCalories);
    }

    public AntPlusStrideSdmPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    /**
     * Context and searchProximity are ignored, unlike the library.
     */
    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber, int searchProximity,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        return request(AntPlusStrideSdmPcc.class, antDeviceNumber, false, resultReceiver, stateReceiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        subscribe(IInstantaneousSpeedReceiver.class, receiver);
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        subscribe(IInstantaneousCadenceReceiver.class, receiver);
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        subscribe(IDistanceReceiver.class, receiver);
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        subscribe(IStrideCountReceiver.class, receiver);
    }

    public void subscribeComputationTimestampEvent(IComputationTimestampReceiver receiver) {
        subscribe(IComputationTimestampReceiver.class, receiver);
    }

    public void subscribeDataLatencyEvent(IDataLatencyReceiver receiver) {
        subscribe(IDataLatencyReceiver.class, receiver);
    }

    public void subscribeSensorStatusEvent(ISensorStatusReceiver receiver) {
        subscribe(ISensorStatusReceiver.class, receiver);
    }

    public void subscribeCalorieDataEvent(ICalorieDataReceiver receiver) {
        subscribe(ICalorieDataReceiver.class, receiver);
    }
}
