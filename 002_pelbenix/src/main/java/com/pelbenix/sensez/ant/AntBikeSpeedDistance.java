/*
 * Connects to an ANT+ bike speed and distance sensor through the ANT+ plugin and turns its events
 * into Data records passed to fireData. The constructor calls resetPcc, which closes any held
 * handles and requests access; when access succeeds, AntDevice.onAccessResultReceived stores the
 * speed pcc and calls subscribeToEvents. For a combined speed and cadence sensor, a second access
 * request is made for the cadence side, and its result handler subscribes to cadence. Otherwise
 * the legacy common events are subscribed (operating time, manufacturer, versions, battery and
 * motion). Every timestamp goes through checkBias, and the raw revolutions handler keeps the
 * previous event time and count between calls.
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
import java.math.RoundingMode;
import java.util.EnumSet;

public class AntBikeSpeedDistance extends AntDevice {
	/**
	 * Handle returned by the speed access request; closing it releases access, and it is null
	 * while nothing is held.
	 */
	private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsdReleaseHandle = null;  //bsd
	
	/**
	 * Cadence pcc of a combined sensor, set when its access succeeds and cleared when its state
	 * goes DEAD.
	 */
	private AntPlusBikeCadencePcc bcPcc = null;
	/**
	 * While this is non-null, subscribeToEvents does not request cadence access again.
	 */
	private PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;  //bc

	/**
	 * NaN means no raw event has been seen yet, so the first raw event only seeds these two fields
	 * and emits nothing.
	 */
	private double prevTs = Double.NaN;
	private long prevRevolutions = 0;
	
	public AntBikeSpeedDistance(
			MultiDeviceSearch.MultiDeviceSearchResult searchResult, Device.Listener listener) {
		super(searchResult, listener);
		LLog.d("Initializing ...");
		resetPcc();
	}

	/**
	 * Closes both handles before requesting again, so no earlier access stays open alongside the
	 * new one.
	 */
	private void resetPcc()
	{
		LLog.d("Handling reset");
		//Release the old access if it exists
		if(bsdReleaseHandle != null)
		{
			bsdReleaseHandle.close();
			bsdReleaseHandle = null;
		}	
		
		if(bcReleaseHandle != null)
		{
			bcReleaseHandle.close();
			bcReleaseHandle = null;
		}
		requestAccessToPcc();
	}

	@Override
	protected void requestAccessToPcc() {
		// The flag passed to requestAccess comes from the device type reported by the search, and
		// marks the device number as a combined speed and cadence sensor.
		boolean isBSC = (searchResult.getAntDeviceType() == DeviceType.BIKE_SPDCAD);
		Context appContext = Globals.getAppContext();
		// Without an application context no request is made, and bsdReleaseHandle stays null.
		if (appContext == null) return; 
        bsdReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(appContext, searchResult.getAntDeviceNumber(), 0, 
				isBSC, resultReceiver, deviceStateChangeReceiver);
	}

	/**
	 * Passes setPcc true, so the base class keeps this speed pcc in pcc before it calls
	 * subscribeToEvents.
	 */
	protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() 
			// Handles the result of the request access result
			{
		@Override
		public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
		{
			onAccessResultReceived(result, resultCode, initialDeviceState, true);
		}
	};

	@Override
	protected void subscribeToEvents()
	{
		if(pcc instanceof AntPlusBikeSpeedDistancePcc)
		{
			AntPlusBikeSpeedDistancePcc bsdPcc = (AntPlusBikeSpeedDistancePcc) pcc;
			// The wheel circumference is read from preferences once per subscription, so a later
			// change takes effect only on the next subscribeToEvents.
			final BigDecimal wc = new BigDecimal(PreferenceKey.WHEEL_CIRCUMFERENCE.getDouble());

			bsdPcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(wc) {

				@Override
				public void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed) {
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.SPEED, calculatedSpeed.doubleValue()));
				}
			});

			bsdPcc.subscribeCalculatedAccumulatedDistanceEvent(new AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver(wc) {

				@Override
				public void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
						BigDecimal calculatedAccumulatedDistance) {
					// Distance is rounded to three decimals, half up, before conversion; for
					// example 12.34567 becomes 12.346.
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.DISTANCE, calculatedAccumulatedDistance.setScale(3, RoundingMode.HALF_UP).doubleValue()));

				}
			});

			bsdPcc.subscribeRawSpeedAndDistanceDataEvent(new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
				@Override
				public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
					// Converts revolution counts into revolutions per minute. Example: 100
					// revolutions at 10.0 s, then 103 at 11.5 s, gives 60 * 3 / 1.5 = 120.
					double ts = timestampOfLastEvent.doubleValue();
					// The ts > prevTs test skips the first event and any event whose timestamp did
					// not advance, which also avoids dividing by zero.
					if (!Double.isNaN(prevTs) && ts > prevTs) {
						double rpm = 60.0 * (cumulativeRevolutions - prevRevolutions) / (ts - prevTs);
					    fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.WHEEL_REVOLUTIONS, rpm));
						}

					// The baseline is updated on every event, including those that emitted
					// nothing.
					prevTs = ts;
					prevRevolutions = cumulativeRevolutions;

				}
			});
			
			final Context appContext = Globals.getAppContext();
			// Cadence access is requested only for a combined sensor, only once while the handle
			// is held, and only when a context exists.
			if(bsdPcc.isSpeedAndCadenceCombinedSensor()&& bcReleaseHandle == null && appContext != null)
			{
				LLog.d("Trying to subscribe to combined sensor functions");
				bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(appContext, bsdPcc.getAntDeviceNumber(), 0, true,
						new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
								{
							@Override
							public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
							{

								// Passes setPcc false so pcc keeps the speed pcc. On success the
								// base method also reruns subscribeToEvents, which subscribes the
								// speed pcc's events again.
								AntPluginPcc ret = onAccessResultReceived(result, resultCode, initialDeviceState, false);
								// ret is null for every result other than SUCCESS.
								if (ret != null && ret instanceof AntPlusBikeCadencePcc) {
									bcPcc = (AntPlusBikeCadencePcc) ret;
									bcPcc.subscribeCalculatedCadenceEvent(
											new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver()
											{
												@Override
												public void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence)
												{
													fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.CADENCE, calculatedCadence.doubleValue()));
												}
											});
								}								
							}
								}, 
						new AntPluginPcc.IDeviceStateChangeReceiver()
						{
							@Override
							public void onDeviceStateChange(final DeviceState newDeviceState)
							{
								// bcPcc is null until cadence access succeeds, so the device name
								// is logged only when it exists.
								if (bcPcc != null)
									LLog.d(bcPcc.getDeviceName() + ": " + newDeviceState);
								// Cadence state changes are reported through the same fireState as
								// the speed channel.
								fireState(StateInfo.fromDeviceState(newDeviceState));
								if(newDeviceState == DeviceState.DEAD)
									bcPcc = null;
							}
						});
			}			
			else {
				// Reached for a non-combined sensor, when the cadence handle is already held, or
				// when there is no context.
				bsdPcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver()
				{
					@Override
					public void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime)
					{
						LLog.d("Cumulative operating time = " + cumulativeOperatingTime);
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.TIME_ACTIVITY, cumulativeOperatingTime));
					}
				});


				bsdPcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver()
				{
					@Override
					public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber)
					{
						// The manufacturer ID is turned into a name through
						// AntDeviceManufacturer.fromId, and the serial number is sent as a string.
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.MANUFACTURER_NAME_STRING, AntDeviceManufacturer.fromId(manufacturerID).toString())
							.add(getAddress(), DataType.SERIAL_NUMBER_STRING, serialNumber + ""));
					}
				});

				bsdPcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver()
				{
					@Override
					public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
							int hardwareVersion, int softwareVersion, int modelNumber)
					{
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.HARDWARE_REVISION_STRING, hardwareVersion + "")
								.add(getAddress(), DataType.SOFTWARE_REVISION_STRING, softwareVersion + "")
								.add(getAddress(), DataType.MODEL_NUMBER_STRING, modelNumber + ""));

					}
				});

				bsdPcc.subscribeBatteryStatusEvent(new AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver()
				{
					@Override
					public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage, BatteryStatus batteryStatus)
					{
						// The voltage value is stored under BATTERY_LEVEL, and the status enum
						// name under BATTERY_INFO.
						fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.BATTERY_LEVEL, batteryVoltage.doubleValue())
								.add(getAddress(), DataType.BATTERY_INFO, batteryStatus.toString()));

					}
				});

				bsdPcc.subscribeMotionAndSpeedDataEvent(new AntPlusBikeSpeedDistancePcc.IMotionAndSpeedDataReceiver()
				{
					@Override
					public void onNewMotionAndSpeedData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedallingStopped)
					{
						// Motion data is only logged and never forwarded.
						LLog.d("Pedalling stopped = " + isPedallingStopped);
					}
				});
			}
		}
	}

	@Override
	public void close() {
		if(bsdReleaseHandle != null)
			bsdReleaseHandle.close();
		
		if(bcReleaseHandle != null)
			bcReleaseHandle.close();
		bcReleaseHandle = null;
		bsdReleaseHandle = null;
		super.close();
	}

}
