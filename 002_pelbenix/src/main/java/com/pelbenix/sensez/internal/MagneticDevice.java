/*
 * Reads the platform magnetometer and forwards each three-axis reading as
 * MAGNETIC_FLUX_DENSITY_3D. When the shared last location is known, it also rotates the measured
 * field direction by the current bearing, compares it with the expected geomagnetic field at that
 * place and time, and fires the tangent of the angle between them as SLOPE. The constructor
 * registers the listener at once and close unregisters it.
 */
package com.pelbenix.sensez.internal;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelbenix.sensez.SensezGlobals;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.MathVector;
import com.pelbenix.util.util.Matrix;
import com.pelbenix.util.util.Numbers;

class MagneticDevice extends InternalDevice implements SensorEventListener {

    private static final boolean DEBUG = false;


    private Sensor sensor;
    private SensorManager sensorManager;
    private double slopeM = 0.0;


    /**
     * Without an app context no sensor is registered, and close then has nothing to unregister.
     */
    MagneticDevice(Listener listener) {
        super(InternalType.MAGNETIC_SENSOR, listener);
        sensorManager = null;

        Context context = Globals.getAppContext();

        if (context == null) return;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);


    }

    @Override
    public void close() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        sensor = null;
        LLog.d("Unregistering listener");

    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            return;
        }
        if (SensezGlobals.lastLocation != null) {
            long now = System.currentTimeMillis();


            // GeomagneticField gives north (X), east (Y) and down (Z) components; the vector below
            // is built as east, north, up.
            GeomagneticField magneticField = new GeomagneticField(
                    (float) SensezGlobals.lastLocation.getLatitude(),
                    (float) SensezGlobals.lastLocation.getLongitude(),
                    (float) SensezGlobals.lastLocation.getAltitude(),
                    now);

            MathVector earth3D = new MathVector(magneticField.getY(), magneticField.getX(), -magneticField.getZ()).unitVector();
            // Both vectors are unit length, so their dot product is the cosine of the angle
            // between them.
            MathVector measured3D = new MathVector(event.values, 3).unitVector();

            Matrix m = new Matrix(3);

            double bearing = Device.getDoubleValue(DataType.BEARING);
            if (bearing == Double.NaN) return;
            // Rotates the measured direction in the XY plane by the negative bearing before
            // comparing it with the earth field.
            m.setRotationXY(-bearing);
            MathVector v = m.product(measured3D);

            // A dot product of 0.995 gives acos of about 0.0999 rad and a slope of about 0.1003.
            slopeM = Math.tan(Math.acos(v.dotProduct(earth3D)));

            double gpsSlope = Device.getDoubleValue(DataType.SLOPE);

            if (gpsSlope != Double.NaN) {
                if (Numbers.diffRatio(gpsSlope / slopeM) > 0.1) {
                }
            }
            // NaN slopes are not sent.
            if (!Double.isNaN(slopeM)) fireData(new Data().add(getAddress(), DataType.SLOPE, slopeM));
        }
        // The values are cloned because the platform may reuse a SensorEvent and its array after
        // the callback returns.
        fireData(new Data().add(getAddress(), DataType.MAGNETIC_FLUX_DENSITY_3D, event.values.clone()));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * True when the device has a default magnetic field sensor.
     */
    public static boolean available() {
        Context context = Globals.getAppContext();
        if (context == null) return false;

        SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorMgr != null && sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }



}
