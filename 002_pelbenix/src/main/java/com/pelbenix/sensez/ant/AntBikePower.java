/*
 * Connects to one ANT+ bike power sensor found by a multi-device search and turns its plugin
 * events into Data records, each keyed by this device's address and passed to the inherited
 * fireData. The constructor reads the wheel circumference preference and then calls resetPcc.
 * resetPcc asks the plugin for access, and the result is handed to the inherited
 * onAccessResultReceived. Once the inherited pcc field holds an AntPlusBikePowerPcc,
 * subscribeToEvents registers one receiver per event. Power, torque, cadence, speed, distance,
 * pedal balance, device identity and battery events become data, while the raw, calibration and
 * crank detail events are only logged. sendCommand turns the private Command values into plugin
 * requests, and every one of them reports its outcome as a toast through one shared receiver.
 * close releases the plugin handle before the parent's own close runs.
 */
package com.pelbenix.sensez.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.pelbenix.sensez.R;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.Stringer;
import com.pelbenix.util.util.ToastHelper;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * A power meter specialisation of AntDevice, built from one search result and reporting to the
 * given Device.Listener.
 */
class AntBikePower extends AntDevice {

    /**
     * Read once, in the constructor, so a later change to the preference does not reach this
     * instance. It is passed to the wheel speed and wheel distance receivers that
     * subscribeToEvents creates. new BigDecimal(double) keeps the exact binary value of the
     * double: 2.1 becomes a long expansion close to 2.1, not exactly 2.1.
     */
    private BigDecimal wheelCircumferenceInMeters;
    /**
     * Stays null until requestAccessToPcc gets an application context. It is closed by resetPcc
     * before a new request and by close, but it is never set back to null.
     */
    private PccReleaseHandle<AntPlusBikePowerPcc> releaseHandle = null;

    AntBikePower(MultiDeviceSearch.MultiDeviceSearchResult searchResult, Device.Listener listener) {
        super(searchResult, listener);
        // Set before resetPcc starts the access request, so the field already has a value before
        // any receiver that needs it can be built.
        this.wheelCircumferenceInMeters = new BigDecimal(PreferenceKey.WHEEL_CIRCUMFERENCE.getDouble());
        LLog.d("Initializing ...");
        // The field initializers for resultReceiver and requestFinishedReceiver run before this
        // constructor body, so both are non-null when the request is made here.
        resetPcc();
    }

    /**
     * Releases any handle from an earlier request and then asks for access again. In the shown
     * code it is only called from the constructor, where releaseHandle is still null, so the close
     * step is skipped there.
     */
    private void resetPcc()
    {

        if (releaseHandle != null)
            releaseHandle.close();
        requestAccessToPcc();
    }

    /**
     * Overrides the parent's access hook. It keeps the returned handle, because close and resetPcc
     * need it to let go of the plugin connection.
     */
    @Override
    protected void requestAccessToPcc()
    {

        // do a request access.
        //   It is important to save the release handles.
        //   They are needed to call close on the controller when you are done using it.
        Context context = Globals.getAppContext();
        // With no application context the request is skipped and releaseHandle keeps whatever
        // value it had.
        if (context == null) return;
        // Targets the exact device number found by the search, so this instance binds to that one
        // sensor. Results and state changes arrive through resultReceiver and the inherited
        // deviceStateChangeReceiver.
        releaseHandle = AntPlusBikePowerPcc.requestAccess(context, searchResult.getAntDeviceNumber(), 0,
                resultReceiver, deviceStateChangeReceiver);
    }

    /**
     * Adapter that passes the access result, the result code and the initial device state to the
     * inherited onAccessResultReceived, always with the flag true.
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>()
            {
                @Override
                //Handle the result through the shared access handler.
                public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
                {
                    onAccessResultReceived(result, resultCode, initialDeviceState, true);
                }
            };


    /**
     * Registers every power meter event this class handles on the current pcc. Each receiver
     * builds a new Data from the event's estimated timestamp, run through the inherited checkBias,
     * and attaches the device address to each value it adds.
     */
    @Override
    public void subscribeToEvents() {
        // pcc is inherited and is null until access has been granted. In that case nothing is
        // subscribed.
        if (pcc == null) return;
        // Any other plugin type is ignored silently, so no receivers are registered for it.
        if (pcc instanceof AntPlusBikePowerPcc) {
            AntPlusBikePowerPcc pwrPcc = (AntPlusBikePowerPcc) pcc;
            pwrPcc.subscribeCalculatedPowerEvent(
                    new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
                        @Override
                        public void onNewCalculatedPower(long estTimestamp,
                                                         EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                                         BigDecimal calculatedPower) {
                            // The calculated power BigDecimal is narrowed to a double and sent as
                            // POWER.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.POWER, calculatedPower.doubleValue()));
                        }
                    });
            pwrPcc.subscribeCalculatedTorqueEvent(
                    new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
                        @Override
                        public void onNewCalculatedTorque(long estTimestamp,
                                                          EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                                          BigDecimal calculatedTorque) {
                            // The same torque event feeds two data types, chosen by which kind of
                            // sensor produced it. Wheel sources go to WHEEL_TORQUE and crank
                            // sources go to CRANK_TORQUE.
                            switch (dataSource)
                            {
                                case WHEEL_TORQUE_DATA:
                                    fireData(new Data(checkBias(estTimestamp))
                                        .add(getAddress(), DataType.WHEEL_TORQUE, calculatedTorque.doubleValue()));
                                    break;
                                case CRANK_TORQUE_DATA:
                                    fireData(new Data(checkBias(estTimestamp))
                                            .add(getAddress(), DataType.CRANK_TORQUE, calculatedTorque.doubleValue()));
                                    break;
                                default:
                                    // For any other source a Data is still fired, but it carries
                                    // only the timestamp and no value.
                                    fireData(new Data(checkBias(estTimestamp)));
                                    break;

                            }
                        }
                    });
            pwrPcc.subscribeCalculatedCrankCadenceEvent(
                    new AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver() {
                        @Override
                        public void onNewCalculatedCrankCadence(long estTimestamp,
                                                                EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                                                BigDecimal calculatedCrankCadence) {
                            // Calculated crank cadence is forwarded unchanged as CADENCE. The
                            // instantaneous cadence event is kept apart as CADENCE_INSTANT.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.CADENCE, calculatedCrankCadence.doubleValue()));
                        }
                    });
            pwrPcc.subscribeCalculatedWheelSpeedEvent(
                    new AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver(wheelCircumferenceInMeters) {
                        @Override
                        public void onNewCalculatedWheelSpeed(long estTimestamp,
                                                              EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                                              BigDecimal calculatedWheelSpeed) {
                            // Dividing by 3.6 changes a value in kilometres per hour into metres
                            // per second, so 36 becomes 10.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.SPEED, calculatedWheelSpeed.doubleValue() / 3.6));
                        }
                    });
            pwrPcc.subscribeCalculatedWheelDistanceEvent(
                    new AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver(wheelCircumferenceInMeters) {
                        @Override
                        public void onNewCalculatedWheelDistance(long estTimestamp,
                                                                 EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                                                 BigDecimal calculatedWheelDistance) {
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.DISTANCE, calculatedWheelDistance.doubleValue()));
                        }
                    });
            pwrPcc.subscribeInstantaneousCadenceEvent(
                    new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
                        @Override
                        public void onNewInstantaneousCadence(long estTimestamp,
                                                              EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                                              int instantaneousCadence) {
                            // The int cadence is stored as it arrives, with no scaling.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.CADENCE_INSTANT, instantaneousCadence));
                        }
                    });
            pwrPcc.subscribeRawPowerOnlyDataEvent(
                    new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
                        @Override
                        public void onNewRawPowerOnlyData(long estTimestamp,
                                                          EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                                          int instantaneousPower, long accumulatedPower) {
                            // Only the instantaneous power is forwarded as POWER_INSTANT. The
                            // update event count and the accumulated power are dropped.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.POWER_INSTANT, instantaneousPower));
                        }
                    });
            pwrPcc.subscribePedalPowerBalanceEvent(
                    new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
                        @Override
                        public void onNewPedalPowerBalance(long estTimestamp,
                                                           EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                                                           int pedalPowerPercentage) {
                            // The sensor gives a whole percentage, and the code stores it as a
                            // fraction between 0 and 1.
                            double ratio = 0.01 * pedalPowerPercentage;
                            // When the indicator is set the percentage belongs to the right pedal,
                            // so it is flipped. For example, 40 with the indicator set gives 0.4,
                            // then 1.0 - 0.4 = 0.6. With the indicator clear, 40 stays 0.4.
                            if (rightPedalIndicator) ratio = 1.0 - ratio;
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.POWER_PEDAL, ratio));
                        }
                    });
            pwrPcc.subscribeRawWheelTorqueDataEvent(
                    new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
                        @Override
                        public void onNewRawWheelTorqueData(long estTimestamp,
                                                            EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                                                            long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod,
                                                            BigDecimal accumulatedWheelTorque) {
                            // Raw wheel torque totals are only written to the debug log. None of
                            // them reaches fireData.
                            LLog.d("\n\t" + "WheelTicks (sum): " + accumulatedWheelTicks+
                                    "\n\t" + "Event count: " + wheelTorqueUpdateEventCount +
                                    "\n\t" + "Wheel period (sum): " + accumulatedWheelPeriod.toString() + "s" +
                                    "\n\t" + "Wheel torque (sum): " + accumulatedWheelTorque.toString() + "Nm");
                        }
                    });
            pwrPcc.subscribeRawCrankTorqueDataEvent(
                    new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {
                        @Override
                        public void onNewRawCrankTorqueData(long estTimestamp,
                                                            EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                                                            long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod,
                                                            BigDecimal accumulatedCrankTorque) {
                            // Raw crank torque totals are likewise only logged, each one on its
                            // own indented line.
                            LLog.d("\n\t" + "WheelTicks (sum): " + accumulatedCrankTicks+
                                    "\n\t" + "Event count: " + crankTorqueUpdateEventCount +
                                    "\n\t" + "Crank period (sum): " + accumulatedCrankPeriod.toString() + "s" +
                                    "\n\t" + "Crank torque (sum): " + accumulatedCrankTorque.toString() + "Nm");
                        }
                    });
            pwrPcc.subscribeTorqueEffectivenessEvent(
                    new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
                        @Override
                        public void onNewTorqueEffectiveness(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                long powerOnlyUpdateEventCount,
                                BigDecimal leftTorqueEffectiveness,
                                BigDecimal rightTorqueEffectiveness) {
                            // Torque effectiveness percentages for each side are logged and not
                            // forwarded as data.
                            LLog.d("\n\t" + "Event count: " + powerOnlyUpdateEventCount +
                                    "\n\t" + "Left torque effectiveness " + leftTorqueEffectiveness.toString() + "%" +
                                    "\n\t" + "Right torque effectiveness: " + rightTorqueEffectiveness.toString() + "%");
                        }
                    });

            pwrPcc.subscribePedalSmoothnessEvent(
                    new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
                        @Override
                        public void onNewPedalSmoothness(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                long powerOnlyUpdateEventCount,
                                boolean separatePedalSmoothnessSupport,
                                BigDecimal leftOrCombinedPedalSmoothness,
                                BigDecimal rightPedalSmoothness) {
                            // Built with the newline and tab string as its argument. Each append
                            // below adds one line of the log entry.
                            Stringer st = new Stringer("\n\t");
                            st.append("\n\tEvent count: " + powerOnlyUpdateEventCount);
                            st.append("Separate Pedal Smoothness Support: " + separatePedalSmoothnessSupport);
                            // -1 marks a value the sensor does not report
                            if(leftOrCombinedPedalSmoothness.intValue() != -1)
                                st.append("Left or combined pedal smoothness: " + leftOrCombinedPedalSmoothness.toString() + "%");
                            // The right side is tested on its own, so a sensor that reports only a
                            // combined value logs just the left or combined line.
                            if(rightPedalSmoothness.intValue() != -1)
                                st.append("Right pedal smoothness: " + rightPedalSmoothness.toString() + "%");
                            // Pedal smoothness, like the other detail events, ends in the log
                            // only.
                            LLog.d(st.toString());
                        }
                    });

            pwrPcc.subscribeRawCtfDataEvent(
                    new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
                        @Override
                        public void onNewRawCtfData(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                long ctfUpdateEventCount,
                                BigDecimal instantaneousSlope,
                                BigDecimal accumulatedTimeStamp,
                                long accumulatedTorqueTicksStamp) {
                            LLog.d("\n\t" + "Event count: " + ctfUpdateEventCount +
                                    "\n\t" + "Instantaneous slope " + instantaneousSlope.toString() + "Nm/Hz" +
                                    "\n\t" + "Time stamp (sum): " + accumulatedTimeStamp.toString() + "s" +
                                    "\n\t" + "Torque tick stamp (sum): " + accumulatedTorqueTicksStamp);
                        }
                    });

            pwrPcc.subscribeCalibrationMessageEvent(
                    new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
                        @Override
                        public void onNewCalibrationMessage(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
                            Stringer st = new Stringer("\n\t");
                            st.append("\n\tCalibrationId: " + calibrationMessage.calibrationId.toString());
                            // Which payload field is printed depends on the calibration id.
                            // General results print calibrationData, custom calibration replies
                            // print the manufacturer bytes, and a CTF zero offset prints
                            // ctfOffset. Ids that carry no payload add only a label.
                            switch (calibrationMessage.calibrationId) {
                                case GENERAL_CALIBRATION_FAIL:
                                case GENERAL_CALIBRATION_SUCCESS:
                                    st.append("Calibration data: " + calibrationMessage.calibrationData.toString());
                                    break;
                                case CUSTOM_CALIBRATION_RESPONSE:
                                case CUSTOM_CALIBRATION_UPDATE_SUCCESS:
                                    String bytes = "";
                                    // Bytes are printed as signed decimals, each one in brackets.
                                    // For example, 0x01 followed by 0xFF gives "[1][-1]".
                                    for(byte b : calibrationMessage.manufacturerSpecificData)
                                        bytes += "[" + b + "]";
                                    st.append("Manufacturer specific bytes: " + bytes);
                                    break;
                                case CTF_ZERO_OFFSET:
                                    st.append("Ctf Offset: " + calibrationMessage.ctfOffset.toString());
                                    break;
                            case UNRECOGNIZED:
                                st.append("Failed: UNRECOGNIZED. PluginLib Upgrade Required?");
                                //NO BREAK - FALL TO CTF_SLOPE_ACK
                            case CTF_SLOPE_ACK:
                                st.append("Slope acknowledgement");
                                break;
                            // Serial number acknowledgement carries no data, so only the label is
                            // logged.
                            case CTF_SERIAL_NUMBER_ACK:
                                st.append("Serial number acknowledgement");
                                break;
                            // Capabilities get only a label here, and none of their contents are
                            // printed.
                            case CAPABILITIES:
                                st.append("Capabilities");
                                break;
                            case INVALID:
                                st.append("Invalid");
                                break;
                            }

                            LLog.d(st.toString());
                        }
                    });
            pwrPcc.subscribeAutoZeroStatusEvent(
                    new AntPlusBikePowerPcc.IAutoZeroStatusReceiver() {
                        @Override
                        public void onNewAutoZeroStatus(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                AntPlusBikePowerPcc.AutoZeroStatus autoZeroStatus) {
                            // Each of the three listed statuses logs the status name. Any other
                            // value falls through the switch and logs nothing.
                            switch (autoZeroStatus) {
                                case NOT_SUPPORTED:
                                case ON:
                                case OFF:
                                    LLog.d("Auto zero status: " + autoZeroStatus.toString());
                            }
                        }
                    });

            pwrPcc.subscribeCrankParametersEvent(
                    new AntPlusBikePowerPcc.ICrankParametersReceiver() {
                        @Override
                        public void onNewCrankParameters(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                AntPlusBikePowerPcc.CrankParameters crankParameters) {
                            // Each status getter is logged on its own line before the switch adds
                            // the crank length line.
                            Stringer st = new Stringer("\n\t");
                            st.append("\n\tCrank length status: " + crankParameters.getCrankLengthStatus().toString());
                            st.append("Sensor software mismatch status: " + crankParameters.getSensorSoftwareMismatchStatus().toString());
                            st.append("Sensor availability status: " + crankParameters.getSensorAvailabilityStatus().toString());
                            st.append("Custom calibration status: " + crankParameters.getCustomCalibrationStatus().toString());
                            st.append("Auto crank length supported: " + crankParameters.isAutoCrankLengthSupported());
                            // The length in millimetres is printed only when the status says a
                            // length is set, either by default, automatically or manually. An
                            // invalid length gets a fixed message, and any other status adds
                            // nothing more.
                            switch (crankParameters.getCrankLengthStatus()) {
                                case INVALID_CRANK_LENGTH:
                                    st.append("Crank length invalid");
                                    break;
                                case DEFAULT_USED:
                                case SET_AUTOMATICALLY:
                                case SET_MANUALLY:
                                    st.append("Crank length: " + crankParameters.getFullCrankLength() + "mm");
                            }
                            LLog.d(st.toString());
                        }
                    });

            pwrPcc.subscribeManufacturerIdentificationEvent(
                    new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
                        @Override
                        public void onNewManufacturerIdentification(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                int hardwareRevision,
                                int manufacturerID,
                                int modelNumber) {
                            // All three identity values go out in one Data record. The numeric
                            // manufacturer id is mapped to a label through
                            // AntDeviceManufacturer.fromId, and the model number and hardware
                            // revision become decimal strings.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.MANUFACTURER_NAME_STRING, AntDeviceManufacturer.fromId(manufacturerID).getLabel())
                                    .add(getAddress(), DataType.MODEL_NUMBER_STRING, "" + modelNumber)
                                    .add(getAddress(), DataType.HARDWARE_REVISION_STRING, "" + hardwareRevision));
                        }
                    });
            pwrPcc.subscribeProductInformationEvent(
                    new AntPlusCommonPcc.IProductInformationReceiver() {
                        @Override
                        public void onNewProductInformation(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                int mainSoftwareRevision,
                                int supplementalSoftwareRevision,
                                long serialNumber) {
                            // The main and supplemental revisions are joined with a dot, so 3 and
                            // 12 give "3.12". The serial number is sent as a decimal string.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.SOFTWARE_REVISION_STRING, "" + mainSoftwareRevision
                                            + "." + supplementalSoftwareRevision)
                                    .add(getAddress(), DataType.SERIAL_NUMBER_STRING, "" + serialNumber));
                        }
                    });
            pwrPcc.subscribeBatteryStatusEvent(
                    new AntPlusCommonPcc.IBatteryStatusReceiver() {
                        @Override
                        public void onNewBatteryStatus(
                                long estTimestamp,
                                EnumSet<EventFlag> eventFlags,
                                long cumulativeOperatingTime,
                                BigDecimal batteryVoltage,
                                BatteryStatus batteryStatus,
                                int cumulativeOperatingTimeResolution,
                                int numberOfBatteries,
                                int batteryIdentifier) {
                            // Only the cumulative operating time, as received, and the battery
                            // voltage are forwarded. The status, time resolution, battery count
                            // and battery id are dropped.
                            fireData(new Data(checkBias(estTimestamp))
                                    .add(getAddress(), DataType.TIME_ACTIVITY, cumulativeOperatingTime)
                                    .add(getAddress(), DataType.BATTERY_VOLTAGE, batteryVoltage.doubleValue()));

                        }
                    });
        }
    }

    /**
     * One receiver is shared by every request sendCommand makes. It only tells the user the
     * outcome with a long toast, and gives no result back to the caller. A plugin service version
     * failure gets its own upgrade message, and every status other than success or that failure
     * shows the generic failure text.
     */
    private final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        public void onNewRequestFinished(RequestStatus requestStatus)
        {
            switch(requestStatus)
            {
                case SUCCESS:
                    ToastHelper.showToastLongSave(R.string.send_successful);
                    break;
                case FAIL_PLUGINS_SERVICE_VERSION:
                    ToastHelper.showToastLongSave(R.string.ant_plugin_upgrade);
                    break;
                default:
                    ToastHelper.showToastLongSave(R.string.send_failed);
                    break;
            }
        }
    };

    /**
     * The only commands sendCommand acts on. Because the enum is private, a caller must obtain
     * these values through this class to get anything other than false.
     */
    private enum Command {
        MANUAL_CALIBRATION, AUTOZERO_ON, AUTOZERO_OFF, REQUEST_CRANKPARAMS,
        AUTO_CRANKLENGTH, MANUAL_CRANKLENGTH, REQUEST_CUSTOM_CALIBRATIONPARAMS,
        SET_CUSTOM_CALIBRATIONPARAMS, SET_SLOPE, COMMAND_BURST
    }

    /**
     * Returns the boolean from the plugin request call, which shows whether the request was sent,
     * not whether the sensor carried it out. The final outcome arrives later in
     * requestFinishedReceiver. doubleParam is read only for the manual crank length and the slope,
     * and bytesParam only for the two custom calibration commands and the command burst.
     */
    @Override
    public boolean sendCommand(Enum<?> cmd, double doubleParam, byte [] bytesParam) {
        // With no plugin connection yet, no request is attempted.
        if (pcc == null) return false;
        if (pcc instanceof AntPlusBikePowerPcc) {
            AntPlusBikePowerPcc pwrPcc = (AntPlusBikePowerPcc) pcc;
            // An Enum of any other type skips the switch and reaches the final return false.
            if (cmd instanceof Command) {
                switch ((Command)cmd) {
                    case MANUAL_CALIBRATION:
                        return pwrPcc.requestManualCalibration(requestFinishedReceiver);
                    case AUTOZERO_ON:
                        return pwrPcc.requestSetAutoZero(true, requestFinishedReceiver);
                    case AUTOZERO_OFF:
                        return pwrPcc.requestSetAutoZero(false, requestFinishedReceiver);
                    case REQUEST_CRANKPARAMS:
                        return pwrPcc.requestCrankParameters(requestFinishedReceiver);
                    case AUTO_CRANKLENGTH:
                        // Automatic crank length passes null as the length, because the sensor
                        // sets the length itself.
                        return pwrPcc.requestSetCrankParameters(
                                AntPlusBikePowerPcc.CrankLengthSetting.AUTO_CRANK_LENGTH,
                                null,
                                requestFinishedReceiver);
                    case MANUAL_CRANKLENGTH:
                        // Built from the double's exact binary value, so 172.5 stays exact but
                        // 172.4 becomes a long expansion near 172.4.
                        BigDecimal newCrankLength = new BigDecimal(doubleParam);
                        return pwrPcc.requestSetCrankParameters(
                                AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH,
                                newCrankLength,
                                requestFinishedReceiver);
                    case REQUEST_CUSTOM_CALIBRATIONPARAMS:
                        return pwrPcc.requestCustomCalibrationParameters(
                                bytesParam,
                                requestFinishedReceiver);
                    case SET_CUSTOM_CALIBRATIONPARAMS:
                        return pwrPcc.requestSetCustomCalibrationParameters(
                                bytesParam,
                                requestFinishedReceiver);
                    case SET_SLOPE:
                        // The slope goes through the same exact double-to-BigDecimal conversion as
                        // the crank length.
                        BigDecimal newSlope = new BigDecimal(doubleParam);
                        return pwrPcc.requestSetCtfSlope(
                                newSlope,
                                requestFinishedReceiver);
                    case COMMAND_BURST:
                        // The command burst always uses this fixed id together with the caller's
                        // bytes, and doubleParam is ignored.
                        int someThirdPartyCommandId = 42;
                        return pwrPcc.requestCommandBurst(someThirdPartyCommandId, bytesParam, requestFinishedReceiver);

                }
            }
        }
        // Reached when pcc is not a bike power plugin or cmd is not a Command.
        return false;
    }

    @Override
    public void close()
    {
        // The plugin handle is released first, and then the parent runs its own cleanup. The
        // handle is not cleared afterwards.
        if (releaseHandle != null)
            releaseHandle.close();
        super.close();
    }
}
