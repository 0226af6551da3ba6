/*
 * Lists the phone's built-in sensor kinds and maps each to its device. available() says whether
 * the phone offers that kind, and create() builds the matching InternalDevice wired to the
 * listener that receives its data. create() does not check available() itself.
 */
package com.pelbenix.sensez.internal;

import com.pelbenix.sensez.device.Device;

/**
 * The phone's own sensors. Clock and battery are always there; the others when available().
 */
public enum InternalType {
    CLOCK, BATTERY_SENSOR, GPS, ACCELEROMETER, MAGNETIC_SENSOR, ORIENTATION_SENSOR, PROXIMITY_SENSOR, STEP_SENSOR;

    boolean available() {
        switch (this) {
            case GPS: return GpsDevice.available();
            case ACCELEROMETER: return AccelerometerDevice.available();
            case MAGNETIC_SENSOR: return MagneticDevice.available();
            case ORIENTATION_SENSOR: return OrientationDevice.available();
            case PROXIMITY_SENSOR: return ProximityDevice.available();
            case STEP_SENSOR: return StepDevice.available();
            // CLOCK and BATTERY_SENSOR land here, so they count as present without asking any
            // device.
            default: return true;
        }
    }

    InternalDevice create(Device.Listener listener) {
        switch (this) {
            case CLOCK: return new ClockDevice(listener);
            case BATTERY_SENSOR: return new BatteryDevice(listener);
            case GPS: return new GpsDevice(listener);
            case ACCELEROMETER: return new AccelerometerDevice(listener);
            case MAGNETIC_SENSOR: return new MagneticDevice(listener);
            case ORIENTATION_SENSOR: return new OrientationDevice(listener);
            case PROXIMITY_SENSOR: return new ProximityDevice(listener);
            // STEP_SENSOR lands here, and so would any constant added without its own case.
            default: return new StepDevice(listener);
        }
    }
}
