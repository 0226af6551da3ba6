/*
 * Counts steps from the platform step counter and step detector, and publishes step totals and a
 * smoothed step rate. The constructor registers one listener for both sensors on KitKat and later.
 * onSensorChanged turns the counter's cumulative count into increments that it adds to the stored
 * STEPS value. The offset, the rate baseline and the detector tally are static, so every instance
 * shares and updates them.
 */
package com.pelbenix.sensez.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;

/**
 * Class to handle the step sensor
 *	.
 *
 */

public class StepDevice 
extends InternalDevice 
implements SensorEventListener {

	private SensorManager sensorManager = null;
	/**
	 * -1 marks that no counter reading has been seen yet.
	 */
	private static int stepsOffset = -1;
	private static long stepSpeedTime = 0;
	private static int stepSpeedOffset = 0;
	private static int stepsDetected = 0; 
	
	/**
	 * Registers the listener for the step counter and step detector
	 */
	StepDevice(Device.Listener listener) {
		super(InternalType.STEP_SENSOR, listener);
		Context context = Globals.getAppContext(); 
		// Step sensors need KitKat, so on older releases or without a context nothing is
		// registered and close skips unregistering.
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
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
		if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER && event.sensor.getType() != Sensor.TYPE_STEP_DETECTOR) {
			return;
		}
		long time = System.currentTimeMillis();
		Data data = new Data();
		
		switch (event.sensor.getType()) {
		case Sensor.TYPE_STEP_DETECTOR:
			// Detector events only raise this tally, and nothing is published for them.
			stepsDetected++;
			break;
		case Sensor.TYPE_STEP_COUNTER:
			int stepsMan = Man.getInt(getAddress(), DataType.STEPS);
			int steps = (int) event.values[0];
			// Resets the baseline on the first reading, or when the cumulative count drops below
			// it because the count has restarted.
			if (stepsOffset < 0 || stepsOffset > steps) stepsOffset = steps;
			if (stepSpeedTime == 0) {
				stepSpeedTime = time;
				stepSpeedOffset = steps;
			} else if (stepSpeedTime > 0 && time - stepSpeedTime > 100) {
				double stepSpeed = Man.getInt(getAddress(), DataType.STEP_SPEED);
				stepSpeed = stepSpeed * (1.0 - DataType.STEP_SPEED.floatAvgFactor()) + DataType.STEP_SPEED.floatAvgFactor() * 60000.0 * (steps - stepSpeedOffset) / (time - stepSpeedTime);
				data.add(getAddress(), DataType.STEP_SPEED, stepSpeed);
				stepSpeedTime = time;
				stepSpeedOffset = steps;
			}
			
			// STEPS is the stored value plus the increment since the last reading. A stored 100,
			// an offset of 5000 and a reading of 5012 give 112, while STEPS_TOTAL carries the raw
			// 5012.
			fireData(data.add(getAddress(), DataType.STEPS, stepsMan + steps - stepsOffset).add(getAddress(), DataType.STEPS_TOTAL, steps));
			// Moving the offset to this reading makes the next event add only newly counted steps.
			stepsOffset = steps;
			
			break;
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public static boolean available() {
		Context context = Globals.getAppContext(); 
		if (context == null) return false;
		PackageManager packageManager = context.getPackageManager() ;
		// Also requires the device to declare both step features before it queries the sensors.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
				!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER) ||
				!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) 
			return false;

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) return false;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		if (sensor == null) return false;
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		return sensor != null;
	}

}
