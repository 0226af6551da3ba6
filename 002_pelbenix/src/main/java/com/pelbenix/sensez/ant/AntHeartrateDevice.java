/*
 * Wraps one ANT+ heart-rate sensor found by a multi-device search. Construction requests plugin
 * access, and the access result is handed to the base class's shared handling. Once
 * `subscribeToEvents` runs with a heart-rate PCC in `pcc`, each plugin event becomes a `Data`
 * record. That record carries the `checkBias`-adjusted timestamp and is keyed by this device's
 * address before going to `fireData`. `releaseHandle` holds the pending or granted access so that
 * a reset or `close` can release it.
 */
package com.pelbenix.sensez.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;

import java.math.BigDecimal;
import java.util.EnumSet;

class AntHeartrateDevice extends AntDevice {

    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;

    AntHeartrateDevice(MultiDeviceSearch.MultiDeviceSearchResult searchResult, Device.Listener listener) {
        super(searchResult, listener);
        // Runs the reset path at construction; on this first call `releaseHandle` is still null,
        // so it only requests access.
        handleReset();
    }

    private void handleReset() {
        // Releases any earlier plugin access before a new request overwrites the field, so the old
        // handle is not left open.
        if (releaseHandle != null) releaseHandle.close();
        requestAccessToPcc();
    }


    /**
     * Requests access to the Heart Rate plugin for the found device.
     */
    @Override
    protected void requestAccessToPcc() {
        LLog.d("Trying to get access to PCC");

        Context context = Globals.getAppContext();
        // Without an application context no request is made, so no access result or state callback
        // will follow for this attempt.
        if (context == null) return;

        // Targets the exact sensor by its ANT device number from the search result, with 0 as the
        // proximity-threshold argument. The returned handle is kept so that reset and `close` can
        // release this request.
        releaseHandle = AntPlusHeartRatePcc.requestAccess(context, searchResult.getAntDeviceNumber(), 0, resultReceiver, deviceStateChangeReceiver);
    }


    /**
     * Receives the result of the request to access the Heart Rate service.
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
        @Override
        public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            // Forwards every outcome, including failures, to the base class handler with the flag
            // set to true.
            onAccessResultReceived(result, resultCode, initialDeviceState, true);
        }

    };

    @Override
    protected void subscribeToEvents() {
        // The type check skips all subscriptions when `pcc` is null or is not a heart-rate PCC.
        if (pcc instanceof AntPlusHeartRatePcc) {
            AntPlusHeartRatePcc hrPcc = (AntPlusHeartRatePcc) pcc;
            hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                @Override
                public void onNewHeartRateData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int computedHeartRate, final long heartBeatCount, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
                    // Emits only the computed heart rate; beat count, event time and data state
                    // are dropped.
                    fireData(new Data(checkBias(estTimestamp))
                            .add(getAddress(), DataType.HEART_RATE, computedHeartRate));
                }
            });
            hrPcc.subscribePage4AddtDataEvent(new AntPlusHeartRatePcc.IPage4AddtDataReceiver() {
                @Override
                public void onNewPage4AddtData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int manufacturerSpecificByte, final BigDecimal previousHeartBeatEventTime) {
                }
            });
            hrPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
                @Override
                public void onNewCumulativeOperatingTime(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long cumulativeOperatingTime) {
                }
            });
            hrPcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
                @Override
                public void onNewManufacturerAndSerial(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int manufacturerID, final int serialNumber) {
                    // The numeric manufacturer ID is turned into a name through
                    // `AntDeviceManufacturer.fromId`, and the serial becomes a decimal string, for
                    // example 54321 gives "54321".
                    fireData(new Data(checkBias(estTimestamp))
                            .add(getAddress(), DataType.MANUFACTURER_NAME_STRING, AntDeviceManufacturer.fromId(manufacturerID).toString())
                            .add(getAddress(), DataType.SERIAL_NUMBER_STRING, "" + serialNumber));
                }
            });
            hrPcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
                @Override
                public void onNewVersionAndModel(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int hardwareVersion, final int softwareVersion, final int modelNumber) {
                    // All three numbers are sent as decimal strings, for example hardware version
                    // 3 gives "3".
                    fireData(new Data(checkBias(estTimestamp))
                            .add(getAddress(), DataType.HARDWARE_REVISION_STRING, "" + hardwareVersion)
                            .add(getAddress(), DataType.SOFTWARE_REVISION_STRING, "" + softwareVersion)
                            .add(getAddress(), DataType.MODEL_NUMBER_STRING, "" + modelNumber));
                }
            });
            hrPcc.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
                @Override
                public void onNewCalculatedRrInterval(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal rrInterval, final AntPlusHeartRatePcc.RrFlag flag) {
                    // `intValue` drops the fraction of the `BigDecimal` interval, so 812.7 is
                    // reported as 812.
                    fireData(new Data(checkBias(estTimestamp))
                            .add(getAddress(), DataType.RR_INTERVAL, rrInterval.intValue()));

                }
            });
            hrPcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver() {
                @Override
                public void onRssiData(final long estTimestamp, final EnumSet<EventFlag> evtFlags, final int rssi) {
                    fireData(new Data(checkBias(estTimestamp))
                            .add(getAddress(), DataType.RSSI, rssi));

                }
            });
        }
    }

    @Override
    public void close() {
        // Releases plugin access before the base class closes, so no further events arrive for
        // this handle.
        if (releaseHandle != null) releaseHandle.close();
        super.close();
    }

}
