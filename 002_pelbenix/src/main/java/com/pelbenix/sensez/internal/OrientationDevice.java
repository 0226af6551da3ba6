/*
 * Turns readings from the platform's orientation sensor into bearing data for the device listener.
 * The constructor registers this object with the sensor service. onSensorChanged converts each
 * azimuth to radians and passes it on through fireData, and close unregisters the listener.
 * available lets callers check for the sensor before constructing one.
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
 * Class to handle the orientation sensor
 *	.
 *
 */

public class OrientationDevice 
extends InternalDevice 
implements SensorEventListener {

	private SensorManager sensorManager = null;
	private	Sensor sensor;
	
	/**
	 * Registers the listener for the orientation sensor
	 */
	public OrientationDevice(Device.Listener listener) {
		super(InternalType.ORIENTATION_SENSOR, listener);
		Context context = Globals.getAppContext(); 
		// Without an application context nothing is registered and sensorManager stays null, so
		// close then skips unregistering.
		if (context == null) return;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}


	@Override
	public void close() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		sensor = null; // Make sure it is not used anymore
		LLog.d("Unregistering listener");
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth in degrees, so converting to radians turns 90 into about
		// 1.5708.
		double bearing = event.values[0] * Math.PI / 180.0;
		fireData(new Data().add(getAddress(), DataType.BEARING, bearing));
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	/**
	 * Returns true only when a context, the sensor service and a default orientation sensor all
	 * exist.
	 */
	public static boolean available() {
		Context context = Globals.getAppContext();
		if (context == null) return false;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) return false;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		return sensor != null;
	}

}
