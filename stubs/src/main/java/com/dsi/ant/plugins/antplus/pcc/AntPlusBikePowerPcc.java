// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    /**
     * This stub lists only wheel and crank torque as sources, while the library's DataSource also
     * has others such as power-only and CTF data.
     */
    public enum DataSource {
        WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, UNRECOGNIZED
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CUSTOM_CALIBRATION_RESPONSE,
        CUSTOM_CALIBRATION_UPDATE_SUCCESS, CTF_ZERO_OFFSET, CTF_SLOPE_ACK, CTF_SERIAL_NUMBER_ACK, CAPABILITIES,
        INVALID, UNRECOGNIZED
    }

    public enum AutoZeroStatus {
        NOT_SUPPORTED, ON, OFF, UNRECOGNIZED
    }

    public enum CrankLengthSetting {
        AUTO_CRANK_LENGTH, MANUAL_CRANK_LENGTH
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_AUTOMATICALLY, SET_MANUALLY, UNRECOGNIZED
    }

    /**
     * Here this enum and the next two hold only UNRECOGNIZED, while the library's versions also
     * name the states a power meter reports.
     */
    public enum SensorSoftwareMismatchStatus {
        UNRECOGNIZED
    }

    public enum SensorAvailabilityStatus {
        UNRECOGNIZED
    }

    public enum CustomCalibrationStatus {
        UNRECOGNIZED
    }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;
        public final byte[] manufacturerSpecificData;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset, byte[] manufacturerSpecificData) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
            this.manufacturerSpecificData = manufacturerSpecificData;
        }
    }

    public static class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;
        private final SensorSoftwareMismatchStatus sensorSoftwareMismatchStatus;
        private final SensorAvailabilityStatus sensorAvailabilityStatus;
        private final CustomCalibrationStatus customCalibrationStatus;
        private final boolean autoCrankLengthSupported;
        private final BigDecimal fullCrankLength;

        public CrankParameters(CrankLengthStatus crankLengthStatus, SensorSoftwareMismatchStatus sensorSoftwareMismatchStatus,
                SensorAvailabilityStatus sensorAvailabilityStatus, CustomCalibrationStatus customCalibrationStatus,
                boolean autoCrankLengthSupported, BigDecimal fullCrankLength) {
            this.crankLengthStatus = crankLengthStatus;
            this.sensorSoftwareMismatchStatus = sensorSoftwareMismatchStatus;
            this.sensorAvailabilityStatus = sensorAvailabilityStatus;
            this.customCalibrationStatus = customCalibrationStatus;
            this.autoCrankLengthSupported = autoCrankLengthSupported;
            this.fullCrankLength = fullCrankLength;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        public SensorSoftwareMismatchStatus getSensorSoftwareMismatchStatus() {
            return sensorSoftwareMismatchStatus;
        }

        public SensorAvailabilityStatus getSensorAvailabilityStatus() {
            return sensorAvailabilityStatus;
        }

        public CustomCalibrationStatus getCustomCalibrationStatus() {
            return customCalibrationStatus;
        }

        public boolean isAutoCrankLengthSupported() {
            return autoCrankLengthSupported;
        }

        public BigDecimal getFullCrankLength() {
            return fullCrankLength;
        }
    }

    /** A request the app sent (name of the request method and its arguments), for the radio side to finish. */
    public static class Request {
        public final String name;
        public final Object[] args;
        public final IRequestFinishedReceiver receiver;

        Request(String name, Object[] args, IRequestFinishedReceiver receiver) {
            this.name = name;
            this.args = args;
            this.receiver = receiver;
        }
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface ICalculatedCrankCadenceReceiver {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedCrankCadence);
    }

    /** Wheel speed in km/h, computed with the wheel circumference (m) given at construction. */
    public abstract static class CalculatedWheelSpeedReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedWheelSpeed);
    }

    /** Wheel distance computed with the wheel circumference (m) given at construction. */
    public abstract static class CalculatedWheelDistanceReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedWheelDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedWheelDistance);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, int instantaneousCadence);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                int pedalPowerPercentage);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IAutoZeroStatusReceiver {
        void onNewAutoZeroStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AutoZeroStatus autoZeroStatus);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    /**
     * The library keeps no record of sent requests; this stub keeps each one here, in send order,
     * for tests to read and complete.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public AntPlusBikePowerPcc(int antDeviceNumber, String deviceName) {
        super(antDeviceNumber, deviceName);
    }

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber, int searchProximity,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // This stub ignores context and searchProximity and always passes false as the
        // combined-sensor flag; the library uses the context to reach its plugin service and
        // searches for the device.
        return request(AntPlusBikePowerPcc.class, antDeviceNumber, false, resultReceiver, stateReceiver);
    }

    /** The requests sent so far, oldest first. */
    public List<Request> requests() {
        // Returns a copy, so requests sent later do not appear in a list already handed out; the
        // library's pcc has no such method.
        return new ArrayList<>(requests);
    }

    /** Keeps the request for the radio side; a released pcc sends nothing and answers false. */
    private boolean send(String name, IRequestFinishedReceiver receiver, Object... args) {
        // Where the library sends the command to the sensor, this only records it and returns true
        // unless the pcc is released; the receiver is never called here, only stored with the
        // request.
        if (isReleased()) return false;
        requests.add(new Request(name, args, receiver));
        return true;
    }

    public boolean requestManualCalibration(IRequestFinishedReceiver receiver) {
        return send("requestManualCalibration", receiver);
    }

    public boolean requestSetAutoZero(boolean autoZeroEnable, IRequestFinishedReceiver receiver) {
        return send("requestSetAutoZero", receiver, autoZeroEnable);
    }

    public boolean requestCrankParameters(IRequestFinishedReceiver receiver) {
        return send("requestCrankParameters", receiver);
    }

    public boolean requestSetCrankParameters(CrankLengthSetting crankLengthSetting, BigDecimal fullCrankLength, IRequestFinishedReceiver receiver) {
        return send("requestSetCrankParameters", receiver, crankLengthSetting, fullCrankLength);
    }

    public boolean requestCustomCalibrationParameters(byte[] manufacturerSpecificParameters, IRequestFinishedReceiver receiver) {
        return send("requestCustomCalibrationParameters", receiver, (Object) manufacturerSpecificParameters);
    }

    public boolean requestSetCustomCalibrationParameters(byte[] manufacturerSpecificParameters, IRequestFinishedReceiver receiver) {
        return send("requestSetCustomCalibrationParameters", receiver, (Object) manufacturerSpecificParameters);
    }

    public boolean requestSetCtfSlope(BigDecimal slope, IRequestFinishedReceiver receiver) {
        return send("requestSetCtfSlope", receiver, slope);
    }

    public boolean requestCommandBurst(int requestedCommandId, byte[] commandData, IRequestFinishedReceiver receiver) {
        return send("requestCommandBurst", receiver, requestedCommandId, commandData);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        subscribe(ICalculatedPowerReceiver.class, receiver);
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
        subscribe(ICalculatedTorqueReceiver.class, receiver);
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver) {
        subscribe(ICalculatedCrankCadenceReceiver.class, receiver);
    }

    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver receiver) {
        subscribe(CalculatedWheelSpeedReceiver.class, receiver);
    }

    public void subscribeCalculatedWheelDistanceEvent(CalculatedWheelDistanceReceiver receiver) {
        subscribe(CalculatedWheelDistanceReceiver.class, receiver);
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        subscribe(IInstantaneousCadenceReceiver.class, receiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        subscribe(IRawPowerOnlyDataReceiver.class, receiver);
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
        subscribe(IPedalPowerBalanceReceiver.class, receiver);
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
        subscribe(IRawWheelTorqueDataReceiver.class, receiver);
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {
        subscribe(IRawCrankTorqueDataReceiver.class, receiver);
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
        subscribe(ITorqueEffectivenessReceiver.class, receiver);
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
        subscribe(IPedalSmoothnessReceiver.class, receiver);
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {
        subscribe(IRawCtfDataReceiver.class, receiver);
    }

    public void subscribeCalibrationMessageEvent(ICalibrationMessageReceiver receiver) {
        subscribe(ICalibrationMessageReceiver.class, receiver);
    }

    public void subscribeAutoZeroStatusEvent(IAutoZeroStatusReceiver receiver) {
        subscribe(IAutoZeroStatusReceiver.class, receiver);
    }

    public void subscribeCrankParametersEvent(ICrankParametersReceiver receiver) {
        subscribe(ICrankParametersReceiver.class, receiver);
    }
}
