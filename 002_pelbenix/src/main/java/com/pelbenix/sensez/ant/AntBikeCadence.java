/*
 * Connects to an ANT+ bike cadence sensor through the ANT+ plugin and turns its events into Data
 * records sent out with fireData. The constructor calls resetPcc, which closes any open handles
 * and requests plugin access. The access result goes to the inherited onAccessResultReceived.
 * subscribeToEvents registers receivers on the inherited pcc. For a combined speed and cadence
 * sensor it opens a second connection, to the speed plugin, and forwards the calculated speed.
 * Otherwise it subscribes to the common events: operating time, manufacturer, version, battery and
 * motion. close releases both handles before the base class closes.
 */
package com.pelbenix.sensez.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Connection to ANT Bike Cadence
 */
public class AntBikeCadence extends AntDevice {

	// ANT Plus Bike Cadence manager
	PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;

	// Ant Plus Speed Manager
	AntPlusBikeSpeedDistancePcc bsPcc = null;
	/**
	 * A non-null value also works as a guard, so subscribeToEvents requests speed access at most
	 * once while the handle is held.
	 */
	PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsReleaseHandle = null;


	public AntBikeCadence(MultiDeviceSearch.MultiDeviceSearchResult searchResult, Device.Listener listener) {
		super(searchResult, listener);
		LLog.d("Initializing ...");

		// Field initializers have already run at this point, so resultReceiver is set when the
		// access request passes it on.
		resetPcc();
	}


	/**
	 * Both handles are closed and nulled before the new request, so an earlier plugin connection
	 * is not left open next to the new one.
	 */
	private void resetPcc()
	{
		LLog.d("Handling reset");
		if(bcReleaseHandle != null) {
			bcReleaseHandle.close();
			bcReleaseHandle = null;
		}
		if(bsReleaseHandle != null) {
			bsReleaseHandle.close();
			bsReleaseHandle = null;
		}

		requestAccessToPcc();
	}

	@Override
	protected void requestAccessToPcc() {
		// Without an application context no request is made, and bcReleaseHandle stays as it was.
		Context context = Globals.getAppContext();
		if (context == null) return;

		// isBSC is true when the search found a combined BIKE_SPDCAD device, and it goes to the
		// plugin as the combined-sensor flag. The 0 that comes before it is the search proximity
		// threshold.
		boolean isBSC = searchResult.getAntDeviceType().equals(DeviceType.BIKE_SPDCAD);

		bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(context, searchResult.getAntDeviceNumber(), 0, isBSC,
				resultReceiver, deviceStateChangeReceiver);
	}

	/**
	 * The cadence connection calls the shared handler with true, while the speed connection in
	 * subscribeToEvents passes false.
	 */
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver = 
			new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
	{
		@Override
			public void onResultReceived(AntPlusBikeCadencePcc result,
                                         RequestAccessResult resultCode, DeviceState initialDeviceState)
		{
			onAccessResultReceived(result, resultCode, initialDeviceState, true);
		}
	};

	@Override
	protected void subscribeToEvents()
	{
		// Subscribes only when the inherited pcc is a cadence connection, and does nothing for any
		// other pcc type.
		if (pcc instanceof AntPlusBikeCadencePcc) {

			final AntPlusBikeCadencePcc bcPcc = (AntPlusBikeCadencePcc) pcc;

			// The wheel circumference is read once, when subscribing, and is captured by the speed
			// receiver below. A later change to the preference takes effect only after subscribing
			// again.
			final BigDecimal wc = new BigDecimal(PreferenceKey.WHEEL_CIRCUMFERENCE.getDouble());

			bcPcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
                @Override
                public void onNewCalculatedCadence(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence) {
                    fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.CADENCE, calculatedCadence.doubleValue()));
                }
            });

			bcPcc.subscribeRawCadenceDataEvent(new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
                @Override
                public void onNewRawCadenceData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final BigDecimal timestampOfLastEvent, final long cumulativeRevolutions) {
                    LLog.d("\n\tCumulative revolutions: " + cumulativeRevolutions);
                }
            });

				/* Check if the combined sensor functionality is available */
			final Context context = Globals.getAppContext();
			// The speed request is made only for a combined sensor, when no speed handle is held
			// yet and a context exists.
			if(bcPcc.isSpeedAndCadenceCombinedSensor() && bsReleaseHandle == null && context != null) {
				LLog.d("Trying to subscribe to combined sensor functions");
				// Request access to speed functionality
				
				bsReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(context, 
						bcPcc.getAntDeviceNumber(), 0, true, 
						new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
				{
					@Override
					public void onResultReceived(AntPlusBikeSpeedDistancePcc result,
							RequestAccessResult resultCode,
							DeviceState initialDeviceState) {
						// The shared handler returns the resulting pcc, or null, and only a speed
						// pcc gets the speed subscription.
						AntPluginPcc bsPccResult = onAccessResultReceived(result, resultCode, initialDeviceState, false);
						
						if(bsPccResult != null && bsPccResult instanceof AntPlusBikeSpeedDistancePcc) {
							bsPcc = (AntPlusBikeSpeedDistancePcc) bsPccResult;

							// Subscribe to the specific event for speed
							bsPcc.subscribeCalculatedSpeedEvent(
									new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(wc)
							{
								@Override
								public void onNewCalculatedSpeed(
										final long estTimestamp,
										final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedSpeed)
								{
									fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.SPEED, calculatedSpeed.doubleValue()));
								}
							});
						}
					}
				}, new AntPluginPcc.IDeviceStateChangeReceiver()
				{
					@Override
					public void onDeviceStateChange(final DeviceState newDeviceState)
					{
						if(bsPcc != null)
						{
							LLog.d(bsPcc.getDeviceName() + ": " + newDeviceState);
						}

						// State changes on the speed connection are reported through fireState
						// just like those on the main connection. DEAD drops bsPcc, but
						// bsReleaseHandle stays set.
						fireState(Device.StateInfo.fromDeviceState(newDeviceState));

						if(newDeviceState == DeviceState.DEAD)
							bsPcc = null;
					}
				});
			} else {
				// This branch runs whenever the speed request is not made: for a cadence-only
				// sensor, when a speed handle is already held, or when there is no context.
				bcPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
					@Override
					public void onNewCumulativeOperatingTime(final long estTimestamp,
                                                             final EnumSet<EventFlag> eventFlags, final long cumulativeOperatingTime) {
						LLog.d("Cumulative operating time = " + cumulativeOperatingTime);
						// The cumulative operating time goes out unchanged as a long value under
						// TIME_ACTIVITY.
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.TIME_ACTIVITY, cumulativeOperatingTime));
					}
				});

				bcPcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
					@Override
					public void onNewManufacturerAndSerial(final long estTimestamp,
                                                           final EnumSet<EventFlag> eventFlags, final int manufacturerID,
                                                           final int serialNumber) {
						// The numeric manufacturer ID is turned into a name through
						// AntDeviceManufacturer.fromId, and the serial number is sent as a string.
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.MANUFACTURER_NAME_STRING,
								AntDeviceManufacturer.fromId(manufacturerID).toString()
                        ).add(getAddress(), DataType.SERIAL_NUMBER_STRING, "" + serialNumber));
					}
				});

				bcPcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
					@Override
					public void onNewVersionAndModel(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int hardwareVersion,
                                                     final int softwareVersion, final int modelNumber) {
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.HARDWARE_REVISION_STRING, "" + hardwareVersion
                        ).add(getAddress(), DataType.SOFTWARE_REVISION_STRING, "" + softwareVersion
                        ).add(getAddress(), DataType.MODEL_NUMBER_STRING, "" + modelNumber));
					}
				});

				bcPcc.subscribeBatteryStatusEvent(new AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver() {
					@Override
					public void onNewBatteryStatus(final long estTimestamp,
                                                   final EnumSet<EventFlag> eventFlags, final BigDecimal batteryVoltage, final BatteryStatus batteryStatus) {
						// The battery voltage is reported as BATTERY_LEVEL, and the status enum's
						// text as BATTERY_INFO.
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.BATTERY_LEVEL, batteryVoltage.doubleValue()
                        ).add(getAddress(), DataType.BATTERY_INFO, batteryStatus.toString()));
					}
				});

				bcPcc.subscribeMotionAndCadenceDataEvent(new AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver() {
					@Override
					public void onNewMotionAndCadenceData(final long estTimestamp,
                                                          final EnumSet<EventFlag> eventFlags, final boolean isPedallingStopped) {
						// The pedalling-stopped flag is only logged and never sent out as data.
						LLog.d("Pedalling stopped = " + isPedallingStopped);
					}
				});
			}
		}

	}

	/**
	 * Both plugin handles are released and nulled before the base class close runs.
	 */
	@Override
	public void close() {
		if(bcReleaseHandle != null) bcReleaseHandle.close();
		if(bsReleaseHandle != null) bsReleaseHandle.close();
		bcReleaseHandle = null;
		bsReleaseHandle = null;
		super.close();
	}

}
