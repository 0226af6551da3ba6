/*
 * Turns raw accelerometer events into two outputs. The first is the acceleration magnitude, sent
 * on every event. The second is a smoothed slope value, sent at most about every 40 ms and only
 * when the gravity estimate has moved. Gravity is tracked by a low-pass filter. The slope comes
 * from the angle between that filtered direction and a reference direction, which setLevel can
 * reset.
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
import com.pelbenix.util.util.MathVector;

class AccelerometerDevice extends InternalDevice implements SensorEventListener {
	/**
	 * Seeds the filter as if the phone lay flat.
	 */
	private static final double GRAVITY = 9.81f;
	/**
	 * Weight kept by the old gravity estimate on each event; the new sample gets 1 - FILTER =
	 * 0.01.
	 */
	private static final double FILTER = 0.99;
	private Sensor sensor = null;
	/**
	 * Unit direction that counts as zero slope.
	 */
	private MathVector refGravity = new MathVector(0, 0, 1);
	private MathVector gravity = new MathVector(0, 0, GRAVITY);
	private MathVector acceleration = new MathVector(0, 0, 0);
	private long lastGravityFired = 0;
	private float[] lastEvent = null; 
	
	private SensorManager sensorManager = null;
	private double slope = 0;

	AccelerometerDevice(Device.Listener listener) { 
		super(InternalType.ACCELEROMETER, listener);
		Context context = Globals.getAppContext();
		// Without a context nothing is registered and the device stays silent.
		if (context == null) return;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void close() { 
		if (sensorManager != null) sensorManager.unregisterListener(this);
		sensorManager = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
		lastEvent = event.values.clone();
		calcAngles();
	}

	private void calcAngles() {
		if (lastEvent == null) return;
		long now = System.currentTimeMillis();
		acceleration.assign(lastEvent);
        gravity.timestimes(FILTER);
        gravity.plusplus(acceleration.times(1 - FILTER));
        MathVector gravityDirection = gravity.unitVector();
        MathVector gravityChange = gravityDirection.minus(refGravity);

        // The chord between two unit vectors is 2·sin(θ/2), so this recovers the angle. For
        // example, a ref of (0,0,1) and a direction of (1,0,0) give a length of √2, and θ =
        // 2·asin(0.707) = π/2.
        double theta = 2 * Math.asin(gravityChange.length() / 2);
		// Sign rule: a dominant positive x change or a dominant negative y change makes the angle
		// negative.
		if (gravityChange.getAbsValue(0) > gravityChange.getAbsValue(1) && gravityChange.getValue(0) > 0) theta *= -1;
		if (gravityChange.getAbsValue(1) > gravityChange.getAbsValue(0) && gravityChange.getValue(1) < 0) theta *= -1;
		// Magnitude of the raw sample, so gravity is included, about 9.81 at rest.
		fireData(new Data().add(getAddress(), DataType.ACCELERATION, acceleration.length()));
		if (gravity.deltaLength() > 0.1 && now - lastGravityFired > 40) {
			// Exponential average of tan θ with DataType.SLOPE's factor; Math.min caps each upward
			// sample at 10.
			slope = (1 - DataType.SLOPE.floatAvgFactor()) * slope + 
					DataType.SLOPE.floatAvgFactor() * Math.min(Math.tan(theta), 10);
			fireData(new Data().add(getAddress(), DataType.SLOPE, slope));
			// Called after each slope emission, pairing with the deltaLength gate above.
			gravity.setReference();
			lastGravityFired = now;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Makes the current filtered direction the zero-slope reference.
	 */
	public void setLevel() {
		refGravity = gravity.unitVector();
	}

	/**
	 * Static probe that needs no instance; false if the context, the sensor service or the sensor
	 * is missing.
	 */
	public static boolean available() {
		Context context = Globals.getAppContext();
		if (context == null) return false;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) return false;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return sensor != null;
	}
}
