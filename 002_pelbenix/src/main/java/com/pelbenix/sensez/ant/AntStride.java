/*
 * Connects to an ANT+ stride speed-and-distance sensor found by a multi-device search, and turns
 * its plugin events into Data records for the device listener. The constructor calls handleReset,
 * which releases any earlier plugin access and requests new access. The access result goes to the
 * inherited onAccessResultReceived. When subscribeToEvents runs with a stride PCC, it registers
 * one receiver per event type. Most receivers stamp a Data object with checkBias(estTimestamp) and
 * pass it to fireData. close releases the plugin handle before the base class closes.
 */
package com.pelbenix.sensez.ant;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.StringUtil;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntStride extends AntDevice {
	/**
	 * Holds the handle returned by the last access request. It stays null until a request has been
	 * made, so every use checks for null first.
	 */
	PccReleaseHandle<AntPlusStrideSdmPcc> releaseHandle = null;
	public AntStride(MultiDeviceSearch.MultiDeviceSearchResult searchResult, Device.Listener listener) {
		super(searchResult, listener);
		handleReset();
	}

	protected void handleReset() {
		// The old handle is closed before requestAccessToPcc overwrites the field, so an earlier
		// access is not left open without a reference.
		if (releaseHandle != null) releaseHandle.close();
		requestAccessToPcc();
	}
	
	@Override
	protected void requestAccessToPcc() {
		Context context = Globals.getAppContext();
		// With no application context, no request is made and releaseHandle keeps whatever value
		// it had.
		if (context == null) return;
		LLog.d("Trying to get access to PCC");
		// Requests access for the device number taken from the search result. Connection results
		// go to resultReceiver and later state changes go to deviceStateChangeReceiver.
		releaseHandle = AntPlusStrideSdmPcc.requestAccess(context, searchResult.getAntDeviceNumber(), 0, resultReceiver, deviceStateChangeReceiver);
	}
	
	//This receiver gets the initial device connection information
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>()	
    {
    	/**
    	 * This method is called when the PCC connects or fails to connect
    	 * @param result The connected PCC object or null if the connection failed
    	 * @param resultCode A result code representing whether the connection
    	 * succeeded or failed. If the connection failed, the code represents
    	 * the reason.
    	 * @param initialDeviceState The initial state of the sensor connection
    	 */
		@Override
		public void onResultReceived(AntPlusStrideSdmPcc result,
				RequestAccessResult resultCode, DeviceState initialDeviceState) {
			// Hands every outcome, success or failure, to the shared base-class handler with the
			// extra flag set to true.
			onAccessResultReceived(result, resultCode, initialDeviceState, true);
		}
    };

	@Override
	protected void subscribeToEvents() {
		// If pcc is null or of another plugin type, the instanceof test fails and no receivers are
		// registered.
		if (pcc instanceof AntPlusStrideSdmPcc) {
			AntPlusStrideSdmPcc sdmPcc = (AntPlusStrideSdmPcc) pcc;
			sdmPcc.subscribeInstantaneousSpeedEvent(new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
				
				@Override
				public void onNewInstantaneousSpeed(long estTimestamp,
						EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.SPEED, instantaneousSpeed.doubleValue()));

				}
			});
			sdmPcc.subscribeInstantaneousCadenceEvent(new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
				
				@Override
				public void onNewInstantaneousCadence(long estTimestamp,
						EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.CADENCE, instantaneousCadence.doubleValue()));
				}
			});
			sdmPcc.subscribeDistanceEvent(new AntPlusStrideSdmPcc.IDistanceReceiver() {
				
				@Override
				public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
						BigDecimal cumulativeDistance) {
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.DISTANCE, cumulativeDistance.doubleValue()));

				}
			});
			sdmPcc.subscribeStrideCountEvent(new AntPlusStrideSdmPcc.IStrideCountReceiver() {
				
				@Override
				public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags,
						long cumulativeStrides) {
					// The cumulative stride count is stored as the STEPS value in its long form,
					// with no conversion.
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.STEPS, cumulativeStrides));

				}
			});
			sdmPcc.subscribeComputationTimestampEvent(new AntPlusStrideSdmPcc.IComputationTimestampReceiver() {
				
				@Override
				public void onNewComputationTimestamp(long estTimestamp,
						EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastComputation) {
					// The computation timestamp is only logged and never reaches fireData.
					LLog.d("Last computation: " +  timestampOfLastComputation.toString() );
					
				}
			});
			sdmPcc.subscribeDataLatencyEvent(new AntPlusStrideSdmPcc.IDataLatencyReceiver() {
				
				@Override
				public void onNewDataLatency(long estTimestamp,
						EnumSet<EventFlag> eventFlags, BigDecimal updateLatency) {
					// Update latency, like the computation timestamp, is only logged and never
					// passed to fireData.
					LLog.d("Update Latency: " + updateLatency.toString());
					
				}
			});
			sdmPcc.subscribeSensorStatusEvent(new AntPlusStrideSdmPcc.ISensorStatusReceiver() {
				
				@Override
				public void onNewSensorStatus(long estTimestamp,
						EnumSet<EventFlag> eventFlags, AntPlusStrideSdmPcc.SensorLocation sensorLocation,
						BatteryStatus batteryStatus, AntPlusStrideSdmPcc.SensorHealth sensorHealth,
						AntPlusStrideSdmPcc.SensorUseState useState) {
					// One Data record carries three values: the battery status text as is, plus
					// the location and health names passed through StringUtil.proper. The use
					// state is not used.
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.BATTERY_INFO, batteryStatus.toString())
							.add(getAddress(), DataType.SENSOR_LOCATION, StringUtil.proper(sensorLocation.toString()))
							.add(getAddress(), DataType.STATE, StringUtil.proper(sensorHealth.toString()))
							);
				}
			});
			// The cumulative calorie count is multiplied by 4.184 before it is sent, so 100
			// reported calories become an ENERGY value of 418.4.
			sdmPcc.subscribeCalorieDataEvent(new AntPlusStrideSdmPcc.ICalorieDataReceiver() {
				
				@Override
				public void onNewCalorieData(long estTimestamp, EnumSet<EventFlag> eventFlags,
						long cumulativeCalories) {
					// kcal to kJ
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.ENERGY, 4.184 * cumulativeCalories));
					
				}
			});
			sdmPcc.subscribeManufacturerIdentificationEvent(new AntPlusCommonPcc.IManufacturerIdentificationReceiver(){

				@Override
				public void onNewManufacturerIdentification(long estTimestamp,
						EnumSet<EventFlag> eventFlags, 
						int hardwareRevision,                                                                    
						int manufacturerID, 
						int modelNumber) {
					// The manufacturer id is mapped with AntDeviceManufacturer.fromId. The
					// hardware revision and model number are sent as plain decimal strings, so a
					// model number of 12 becomes "12".
					fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.MANUFACTURER_NAME_STRING, AntDeviceManufacturer.fromId(manufacturerID).toString())
							.add(getAddress(), DataType.HARDWARE_REVISION_STRING, ""+hardwareRevision)
							.add(getAddress(), DataType.MODEL_NUMBER_STRING, ""+ modelNumber));
				}
			});
			
			sdmPcc.subscribeProductInformationEvent(new AntPlusCommonPcc.IProductInformationReceiver(){

				@Override
				public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags,
						int mainSoftwareRevision, int supplementalSoftwareRevision, long serialNumber) {
					String softwareRev = "" + mainSoftwareRevision;
		    		// The supplemental revision is appended with no separator unless it is -2 or
		    		// 255. For example, main 3 with supplemental 7 gives "37", while main 3 with
		    		// supplemental 255 gives "3".
		    		if (supplementalSoftwareRevision != -2 && supplementalSoftwareRevision != 255) {
		    			softwareRev += supplementalSoftwareRevision;
		    		}
		    		fireData(new Data(checkBias(estTimestamp)).add(getAddress(), DataType.SOFTWARE_REVISION_STRING, softwareRev)
		    				.add(getAddress(), DataType.SERIAL_NUMBER_STRING, "" + serialNumber));
				}
			});
			
			sdmPcc.subscribeManufacturerSpecificDataEvent(new AntPlusCommonPcc.IManufacturerSpecificDataReceiver(){

				@Override
				public void onNewManufacturerSpecificData(long estTimestamp,
				                                          EnumSet<EventFlag> eventFlags,
				                                          byte[] rawDataBytes) {
					StringBuilder hexString = new StringBuilder();
					for (byte rawDataByte : rawDataBytes)
					{
						// Each byte is masked with 0xFF so that negative bytes print as two
						// unsigned hex digits. For example, byte -1 becomes "[FF]" and byte 10
						// becomes "[0A]".
						hexString.append("["+String.format("%02X", (rawDataByte & 0xFF)) +"]");
					}
					LLog.d("Manufacturer specific data: " + hexString.toString() );
				}
			
			});
			
		}
	}

	@Override
	public void close() {
		// The null check covers the case where access was never requested, for example when no
		// context was available at construction.
		if (releaseHandle != null) releaseHandle.close();
		super.close();
	}
	
	
	
}
