/*
 * Names every kind of value a device reports and fixes how each is shown. Each constant carries a
 * readable label, the decimals Data uses when it turns a fractional value into text through
 * Format, and a smoothing weight for averaging. Data keeps types in EnumMap and EnumSet, so
 * declaration order is the order in which toNameValueString lists a device's values.
 */
package com.pelbenix.util.data;

/**
 * The kinds of values a device reports. toString gives the readable name shown in the device
 * list.
 */
public enum DataType {
    /**
     * The constants follow their names in sorted order, and a new one placed elsewhere changes
     * where its value appears in that listing.
     */
    ACCELERATION("Acceleration"),
    AIR_PRESSURE("Air pressure", 0),
    /**
     * One decimal and smoothing weight 0.2: a reading of 123.456 is shown as 123.5.
     */
    ALTITUDE("Altitude", 1, 0.2),
    ASCENT("Ascent", 1),
    BATTERY_INFO("Battery info"),
    BATTERY_LEVEL("Battery level"),
    BATTERY_VOLTAGE("Battery voltage"),
    BEARING("Bearing"),
    CADENCE("Cadence", 1),
    CADENCE_INSTANT("Instant cadence"),
    CRANK_TORQUE("Crank torque"),
    DESCENT("Descent", 1),
    DEVICE_NAME("Device name"),
    DISTANCE("Distance", 3),
    DISTANCE_TOTAL("Total distance", 0),
    ENERGY("Energy", 1),
    HARDWARE_REVISION_STRING("Hardware revision"),
    HEART_RATE("Heart rate"),
    HUMIDITY("Humidity", 3),
    IBEACON_ADVERTISEMENT("iBeacon advertisement"),
    IBEACON_MAJOR("iBeacon major"),
    IBEACON_MINOR("iBeacon minor"),
    IBEACON_POWER("iBeacon power"),
    IBEACON_UUID("iBeacon UUID"),
    LIGHT("Light"),
    /**
     * Every number of a LOCATION value is shown with six decimals, so 52.1234567 becomes
     * 52.123457.
     */
    LOCATION("Location", 6),
    MAGNETIC_FLUX_DENSITY_3D("Magnetic flux density", 1),
    MANUFACTURER_ID("Manufacturer"),
    MANUFACTURER_NAME_STRING("Manufacturer name"),
    MODEL_NUMBER_STRING("Model number"),
    POWER("Power", 1),
    POWER_INSTANT("Instant power"),
    POWER_PEDAL("Pedal power balance"),
    PROXIMITY("Proximity"),
    RADBEACON_DEVICE_NAME("RadBeacon name"),
    RHO("Air density", 4),
    ROTATION("Rotation"),
    ROTATION_ACCELERO("Rotation (accelerometer)"),
    ROTATION_ACCELERO_MAX("Rotation max (accelerometer)"),
    ROTATION_ACCELERO_MIN("Rotation min (accelerometer)"),
    ROTATION_MAX("Rotation max"),
    ROTATION_MIN("Rotation min"),
    ROTATION_RAW("Rotation raw"),
    ROTATION_SPEED("Rotation speed"),
    RR_INTERVAL("RR interval"),
    RSSI("RSSI"),
    SATELLITES_USED("Satellites used"),
    SATELLITES_VISIBLE("Satellites visible"),
    SENSOR_LOCATION("Sensor location"),
    SERIAL_NUMBER_STRING("Serial number"),
    SLOPE("Slope", 3, 0.2),
    SOAPSENSE_CALIBRATION_RESULT("Calibration result"),
    SOAPSENSE_MIN_ANGLE("Min angle"),
    SOAPSENSE_PARTIAL_STROKES_REFILL("Strokes since refill"),
    SOAPSENSE_PARTIAL_STROKES_REFILL_2("Strokes since refill (magnet)"),
    SOAPSENSE_REFILLS("Refills"),
    SOAPSENSE_ROTATION_SPEED_OFFSET("Rotation speed offset"),
    SOAPSENSE_TIME_SINCE_REFILL("Time since refill"),
    SOAPSENSE_TOTAL_STROKES("Total strokes"),
    SOAPSENSE_USED_COUNT("Used count"),
    SOAPSENSE_USED_VOLUME("Used volume (magnet)", 4),
    SOAPSENSE_USED_VOLUME_ACCELERO("Used volume", 4),
    SOFTWARE_REVISION_STRING("Software revision"),
    SPEED("Speed"),
    SPEED_AVG("Average speed"),
    STANDARD_DEVIATION("Standard deviation"),
    STANDARD_DEVIATION_2("Standard deviation rotation"),
    STATE("State"),
    STEPS("Steps"),
    STEPS_TOTAL("Total steps"),
    STEP_SPEED("Step speed", 1, 0.2),
    TEMPERATURE("Temperature"),
    TEMPERATURE_2("Temperature 2"),
    TEMPERATURE_IR("Ambient temperature"),
    TEMPERATURE_OBJECT("Object temperature"),
    TIME_ACTIVE("Time moving"),
    TIME_ACTIVITY("Time active"),
    TIME_CLOCK("Clock"),
    TIME_TOTAL("Total time"),
    TI_LEFT_KEY("Left key"),
    TI_REED_RELAY("Reed relay"),
    TI_RIGHT_KEY("Right key"),
    TYPE_MAJOR_STRING("Device class"),
    WHEEL_REVOLUTIONS("Wheel revolutions", 1),
    WHEEL_TORQUE("Wheel torque"),
    ;

    private final String label;
    private final int decimals;
    private final double floatAvgFactor;

    /**
     * A type given only a label shows two decimals and takes each reading unsmoothed, with factor
     * 1.0.
     */
    DataType(String label) {
        this(label, 2, 1.0);
    }

    /**
     * Sets the decimals but keeps factor 1.0, so readings are not smoothed.
     */
    DataType(String label, int decimals) {
        this(label, decimals, 1.0);
    }

    /**
     * Decimals below 0 cost nothing here, since Format raises them to 0 when it builds its
     * pattern.
     */
    DataType(String label, int decimals, double floatAvgFactor) {
        this.label = label;
        this.decimals = decimals;
        this.floatAvgFactor = floatAvgFactor;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Decimals shown for a fractional value of this type.
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * The weight of a new reading in an exponential average, avg = (1 - f) * avg + f * new.
     * Smoothed types (ALTITUDE, SLOPE, STEP_SPEED) have 0.2; 1.0 for all others takes each new
     * reading as it is.
     */
    public double floatAvgFactor() {
        // With 0.2, an average of 100 and a reading of 110 give 0.8 * 100 + 0.2 * 110 = 102.
        return floatAvgFactor;
    }

    /**
     * Gives the label, not the constant name. DataType.valueOf on this text throws
     * IllegalArgumentException for any constant whose label differs from its name, while name()
     * still gives the constant name.
     */
    @Override
    public String toString() {
        return label;
    }
}
