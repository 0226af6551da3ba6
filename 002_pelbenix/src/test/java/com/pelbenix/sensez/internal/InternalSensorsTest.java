/*
 * Selects the phone's own sources in the launcher list and feeds them through Robolectric's
 * sensor, location, broadcast and media shadows. The sources are GPS, clock, accelerometer,
 * orientation, magnetic field, proximity, steps and battery. Each test reads computed values from
 * the device's data by DataType. setUp registers the shadow sensors and the step features before
 * MainActivity is built. Because the app's clock follows the looper, idle(ms) moves timed values
 * by exact amounts. GPS fixes are handled on a separate thread, which fix waits for by name.
 */
package com.pelbenix.sensez.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.SensezGlobals;
import com.pelbenix.sensez.activities.MainActivity;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.data.DataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's own sensors, selected in the launcher's list, fed by the shadows. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so the app's System.currentTimeMillis reads the looper's clock (SystemClock.uptimeMillis).
@Config(instrumentedPackages = "com.pelbenix")
public class InternalSensorsTest {
    /**
     * Six sensor types get shadow sensors; GPS, clock and battery are fed by other means.
     */
    private static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ORIENTATION, Sensor.TYPE_PROXIMITY, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR};
    /**
     * Instance fields are set again for each test, since JUnit builds a new instance per test
     * method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (int type : SENSORS) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        // The step counter and detector features are reported present alongside the shadow
        // sensors.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        // Clears the shared static location, so the magnetic slope starts out NaN in
        // orientationAndMagneticField.
        SensezGlobals.lastLocation = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        PreferenceKey.EXPLAIN_PARAMS.set(false);
    }

    @After
    public void tearDown() {
        // controller is null when a test has already destroyed the activity to check stored
        // totals.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Selects the list entry as its add button does. */
    private static ScannedDevice select(String address) {
        // Looks up the single entry for the address and selects it, then idles so the posted work
        // runs.
        ScannedDevice device = Man.getScannedDevices(new String[]{address}, true).get(0);
        device.setSelected(true);
        ShadowLooper.idleMainLooper();
        return device;
    }

    private static double value(ScannedDevice device, DataType type) {
        // Data is keyed by the device's address together with the type.
        return device.getData().getDouble(device.getAddress(), type);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void sense(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        // The event reaches every registered listener; the main looper is idled afterwards so
        // posted updates land.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        ShadowLooper.idleMainLooper();
    }

    /** Feeds a fix and waits for the thread GpsDevice handles it on. */
    private void fix(Location location) throws InterruptedException {
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        // Scans a snapshot of the live threads and joins each handler thread with that name; a
        // thread that already ended costs no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("GpsLocationListener.onLocationChanged")) thread.join();
        }
        ShadowLooper.idleMainLooper();
    }

    private static Location location(double lat, double lng, long time, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        // Elapsed realtime is the same time in nanoseconds, so both clocks agree; for example,
        // 1000000 ms gives 10^12 ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        location.setAltitude(altitude);
        return location;
    }

    @Test
    public void gpsFixesAndNmea() throws Exception {
        // A first run: a new process, where the odometer is not loaded yet, and a stored lifetime distance.
        Field odometer = GpsDevice.class.getDeclaredField("totalDistance");
        odometer.setAccessible(true);
        odometer.set(null, -1.0);
        PreferenceKey.TOTAL_DISTANCE.set(12345.5);
        ScannedDevice gps = select("Gps");
        double distance = 0;
        Location previous = null;
        for (int i = 0; i < 8; i++) {
            // Eight fixes 1.5 s apart, stepping 0.0003° east at 48° N, which is about 22.3 m a leg
            // (0.0003 × 111320 × cos 48°). The altitude is 100 m, except 150 m on the last fix.
            Location location = location(48.0, 11.0 + 0.0003 * i, 1000000L + 1500L * i, i < 7 ? 100.0 : 150.0);
            if (previous != null) distance += location.distanceTo(previous);
            fix(location);
            // After the seventh fix the altitude still reads NaN.
            if (i == 6) assertTrue(Double.isNaN(value(gps, DataType.ALTITUDE)));
            previous = location;
        }
        // The last longitude is 11.0 + 7 × 0.0003 = 11.0021, shown to six decimals.
        assertEquals("48.000000, 11.002100", gps.getData().getStringWithoutLabel("Gps", DataType.LOCATION));
        // Mean leg over 1.5 s, about 22.3 / 1.5 ≈ 14.9 m/s.
        assertEquals(distance / 7 / 1.5, value(gps, DataType.SPEED), 0.01);
        // Latitude is constant and longitude rises, so the bearing is due east, π/2 in radians.
        assertEquals(Math.PI / 2, value(gps, DataType.BEARING), 0.001);
        assertEquals(distance, value(gps, DataType.DISTANCE), 0.01);
        // The lifetime total is the stored 12345.5 plus this trip's roughly 156 m.
        assertEquals(12345.5 + distance, value(gps, DataType.DISTANCE_TOTAL), 0.01);
        // The eighth altitude: 100 m smoothed by 0.2 toward 150 m, 10 m up over one step.
        assertEquals(110.0, value(gps, DataType.ALTITUDE), 1e-9);
        // 0.2 × 10 m over one leg of about 22.3 m gives a slope near 0.09.
        assertEquals(0.2 * 10.0 / (distance / 7), value(gps, DataType.SLOPE), 1e-4);
        assertEquals(10.0, value(gps, DataType.ASCENT), 1e-9);

        // By the NMEA fields, GSV reports 11 satellites in view and GGA reports 08 in use.
        shadowOf(locationManager).simulateNmeaMessage("$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00*74", 0);
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(11, value(gps, DataType.SATELLITES_VISIBLE), 0);
        assertEquals(8, value(gps, DataType.SATELLITES_USED), 0);

        // Average speed comes once the clock has counted 30 s of moving time.
        select("Clock");
        // 32 s of looper time with the clock selected, past the 30 s of moving time needed for an
        // average.
        idle(32000);
        fix(location(48.0, 11.0024, 1000000L + 1500L * 8, 150.0));
        long moving = Man.getLong("Clock", DataType.TIME_ACTIVE);
        assertTrue(moving > 30000);
        // Distance in metres over moving time in ms, scaled by 1000 to give m/s.
        assertEquals(1000.0 * value(gps, DataType.DISTANCE) / moving, value(gps, DataType.SPEED_AVG), 1e-9);

        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity stores the lifetime total back to the preference, matching the
        // last shown value.
        assertEquals(value(gps, DataType.DISTANCE_TOTAL), PreferenceKey.TOTAL_DISTANCE.getDouble(), 1e-9);
    }

    @Test
    public void gpsAlarmAfter120sWithoutFix() throws InterruptedException {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms duration, and each created player is collected for
        // the checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        select("Gps");
        fix(location(48.0, 11.0, 1000000L, 100.0));
        // 118 s after the fix there is no toast yet; the next 7 s pass the 120 s limit.
        idle(118000);
        assertNull(ShadowToast.getLatestToast());
        idle(7000);
        assertEquals(app.getString(R.string.gps_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(1, players.size());
        // Exactly one player is created, on the raw alarm sound, and it is really playing.
        assertEquals(R.raw.alarm, shadowOf(players.get(0)).getSourceResId());
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());
    }

    @Test
    public void accelerometer() {
        ScannedDevice device = select("Accelerometer");
        // Gravity straight along z gives 9.81 m/s² and a slope of 0.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        assertEquals(9.81, value(device, DataType.ACCELERATION), 1e-5);
        assertEquals(0.0, value(device, DataType.SLOPE), 1e-9);
        for (int i = 0; i < 10; i++) {
            idle(50);
            // Components are 9.81 × sin 20° ≈ 3.355 and 9.81 × cos 20° ≈ 9.218.
            sense(Sensor.TYPE_ACCELEROMETER, 0f, -3.355f, 9.218f); // tilted 20° toward -y
        }
        double slope = value(device, DataType.SLOPE);
        // After ten readings the slope is negative but still smaller than 0.2 × tan 20° ≈ 0.073 in
        // size.
        assertTrue(slope < 0 && slope > -0.2 * Math.tan(Math.toRadians(20)));
    }

    @Test
    public void orientationAndMagneticField() {
        ScannedDevice orientation = select("Orientation sensor");
        ScannedDevice magnetic = select("Magnetic sensor");
        sense(Sensor.TYPE_ORIENTATION, 90f, 0f, 0f);
        // An azimuth of 90° is read as a bearing of π/2 in radians.
        assertEquals(Math.PI / 2, value(orientation, DataType.BEARING), 1e-6);

        sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
        assertEquals("20.0, 0.0, -40.0", magnetic.getData().getStringWithoutLabel(magnetic.getAddress(), DataType.MAGNETIC_FLUX_DENSITY_3D));
        // Without a known location, no slope is computed from the magnetic field.
        assertTrue(Double.isNaN(value(magnetic, DataType.SLOPE)));
        SensezGlobals.lastLocation = location(48.0, 11.0, 0, 500.0);
        // The same field with a last location set now yields a slope.
        sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f);
        assertFalse(Double.isNaN(value(magnetic, DataType.SLOPE)));
    }

    @Test
    public void proximityAndSteps() {
        ScannedDevice proximity = select("Proximity sensor");
        sense(Sensor.TYPE_PROXIMITY, 5f);
        // A reading of 5 is shown as 0.05, a factor of 100.
        assertEquals(0.05, value(proximity, DataType.PROXIMITY), 1e-6);

        ScannedDevice steps = select("Step sensor");
        sense(Sensor.TYPE_STEP_COUNTER, 1000f);
        // The first counter value is the baseline: 0 steps this session and 1000 in total.
        assertEquals(0, value(steps, DataType.STEPS), 0);
        assertEquals(1000, value(steps, DataType.STEPS_TOTAL), 0);
        idle(6000);
        sense(Sensor.TYPE_STEP_COUNTER, 1010f);
        assertEquals(10, value(steps, DataType.STEPS), 0);
        assertEquals(1010, value(steps, DataType.STEPS_TOTAL), 0);
        // 10 steps in 6 s is 100 a minute, smoothed by 0.2 from 0.
        assertEquals(20.0, value(steps, DataType.STEP_SPEED), 1e-6);
        sense(Sensor.TYPE_STEP_COUNTER, 1015f);
        // Steps count from the first reading: 1015 − 1000 = 15.
        assertEquals(15, value(steps, DataType.STEPS), 0);
    }

    @Test
    public void batteryOnChange() {
        // A sticky broadcast sent before selection is read at once: 45 / 100 = 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        ScannedDevice battery = select("Battery sensor");
        assertEquals(0.45, value(battery, DataType.BATTERY_LEVEL), 1e-9);
        // A later change needs the looper idled before it lands: 100 / 200 = 0.5.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100).putExtra("scale", 200));
        ShadowLooper.idleMainLooper();
        assertEquals(0.5, value(battery, DataType.BATTERY_LEVEL), 1e-9);
    }

    @Test
    public void clockCountsActiveMovingAndTotal() {
        ClockDevice.resetTotal();
        long active = Man.getLong("Clock", DataType.TIME_ACTIVITY);
        select("Gps");
        // GPS speed 0 keeps the moving time still while the clock counts activity.
        GpsDevice.inject(0.0, DataType.SPEED);
        ScannedDevice clock = select("Clock");
        idle(3000);
        assertEquals(SystemClock.uptimeMillis(), value(clock, DataType.TIME_CLOCK), 1000);
        // 3 s of looper time count as 2000 ms, both in activity and in the fresh total.
        assertEquals(active + 2000, value(clock, DataType.TIME_ACTIVITY), 0);
        assertEquals(2000, value(clock, DataType.TIME_TOTAL), 0);
        // Time while the clock is off is not counted.
        clock.setSelected(false);
        idle(10000);
        clock.setSelected(true);
        idle(3000);
        // The second 3 s add another 2000 ms; the 10 s while deselected add nothing.
        assertEquals(active + 4000, value(clock, DataType.TIME_ACTIVITY), 0);
        long moving = Man.getLong("Clock", DataType.TIME_ACTIVE);
        // A speed of 1 makes the next 2 s count as moving time.
        GpsDevice.inject(1.0, DataType.SPEED);
        idle(2000);
        assertEquals(moving + 2000, value(clock, DataType.TIME_ACTIVE), 0);

        controller.pause().stop().destroy();
        controller = null;
        // The stored total is 2000 + 2000 + 2000 = 6000 ms, written when the activity is
        // destroyed.
        assertEquals(6000L, PreferenceKey.TOTAL_TIME.getLong());
    }
}
