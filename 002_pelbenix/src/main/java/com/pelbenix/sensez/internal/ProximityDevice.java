/*
 * Reports proximity-sensor distances to the device listener. The constructor registers for the
 * default proximity sensor, onSensorChanged scales each reading and sends it through fireData, and
 * close unregisters. available checks for the sensor beforehand.
 */
package com.pelbenix.sensez.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;

/**
 * Class to handle the proximity sensor
 *	.
 *
 */

class ProximityDevice 
extends InternalDevice 
implements SensorEventListener {

	private SensorManager sensorManager;
	
	/**
	 * Registers the listener for the proximity sensor
	 */
	ProximityDevice(Device.Listener listener) {
		super(InternalType.PROXIMITY_SENSOR, listener);
		Context context = Globals.getAppContext(); 
		// With no application context the listener is never registered and sensorManager remains
		// null, which close checks for.
		if (context == null) return;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);		
	}


	@Override
	public void close() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		LLog.d("Un registering listener");
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		// Ignores events from any other sensor type delivered to this listener.
		if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
			return;
		}
		// The platform reports distance in centimetres, and multiplying by 0.01 gives metres, so 5
		// cm is sent as 0.05.
		fireData(new Data().add(this.getAddress(), DataType.PROXIMITY, event.values[0] * 0.01));

	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * True only when a context, the sensor service and a default proximity sensor are all present.
	 */
	public static boolean available() {
		Context context = Globals.getAppContext(); 
		if (context == null) return false;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) return false;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		return sensor != null;	}
}
