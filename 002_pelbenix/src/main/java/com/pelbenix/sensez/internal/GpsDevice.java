/*
 * Turns platform location fixes, NMEA sentences and legacy GPS status events into Data messages
 * sent through fireData. The constructor registers with the Watchdog and calls launch, which
 * restores the lifetime total distance and then, on the main thread, asks LocationManager for GPS
 * updates (falling back to the network provider) and attaches the NMEA listener and, below Android
 * S, the GpsStatus listener. Each fix is handled on a new thread by GpsLocationListener, which
 * smooths altitude and derives slope, ascent, descent, distance, speed and bearing. While
 * Man.isShowNew is false, distance and climb build up in the dummy fields instead of being sent.
 * The static totalDistance, gpsLastUpdate and deviceRef are shared with the static inject,
 * resetTotalDistance and available methods.
 */
package com.pelbenix.sensez.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.SensezGlobals;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.Calc;
import com.pelbenix.util.util.Numbers;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.Sound;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.TimeUtil;
import com.pelbenix.util.util.ToastHelper;
import com.pelbenix.util.util.Watchdog;

import java.lang.ref.WeakReference;
import java.util.List;

public class GpsDevice extends InternalDevice implements Watchdog.Watchable {
    /**
     * Minimum time in milliseconds between location updates, passed to requestLocationUpdates.
     */
    public static final int GPS_INTERVAL = 1500;
    /**
     * Minimum movement in metres between updates; 0 lets updates arrive by time alone.
     */
    private static final int GPS_MIN_DISTANCE = 0;
    /**
     * Metres the smoothed altitude must move past prevAscentAltitude before the change counts as
     * ascent or descent.
     */
    private static final double ASCENT_DELTA = 5.0;
    /**
     * Horizontal metres the device must move since prevSlopeLocation before a new slope sample is
     * taken.
     */
    private static final double SLOPE_DISTANCE_DELTA = 10.0;
    /**
     * Lifetime distance in metres; -1 means not loaded yet, so launch loads it once per process
     * and close saves it only after loading.
     */
    private static double totalDistance = -1.0;
    /**
     * When false, onWatchdogTimer never raises the no-fix alarm.
     */
    public static boolean checkGPS = true;


    private LocationManager locationMgr;
    /**
     * Last satellite count sent from a GPGSV sentence, so the same count is not fired again.
     */
    private int prevSatellites = 0;

    /**
     * Sentence types parseNmea acts on, matched against the first comma-separated field.
     */
    private enum Nmea {
        GPGGA("$GPGGA"), //Global Positioning System Fix Data
        GPGSV("$GPGSV"); //Satellites in view

        private final String label;

        Nmea(String label) {
            this.label = label;
        }

        /**
         * Linear scan over the constants; any other sentence type gives null, which parseNmea
         * ignores.
         */
        public static Nmea fromString(String text) {
            for (Nmea type : values()) {
                if (type.label.equals(text)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Provider and satellite events passed to atStateChanged, each tied to a string resource for
     * its label.
     */
    private enum State {
        PROVIDER_DISABLED(R.string.provider_disabled),
        PROVIDER_ENABLED(R.string.provider_enabled),
        PROVIDER_AVAILABLE(R.string.provider_available),
        PROVIDER_OUT_OF_SERVICE(R.string.provider_out_of_service),
        PROVIDER_TEMPORARILY_UNAVAILABLE(R.string.provider_temporarily_unavailable),
        SATELLITES_IN_VIEW(R.string.satellites_in_view),
        LOCATION_FIRST_FIX(R.string.location_first_fix),
        ;

        private final int idLabel;

        State(int idLabel) {
            this.idLabel = idLabel;
        }

        public String getLabel(Context context) {
            return context.getString(idLabel);
        }

        /**
         * A null context yields fixed text instead of an exception.
         */
        public String getLabel(Context context, Object... formatArgs) {
            if (context == null) {
                LLog.e("No context in Device.State.getLabel");
                return "unknown state";
            }
            return context.getString(idLabel, formatArgs);
        }
    }

    /**
     * deviceRef is set before launch so the static inject can reach this instance; the watchdog
     * registration makes onWatchdogTimer run for this device.
     */
    GpsDevice(Device.Listener listener) {
        super(InternalType.GPS, listener);
        deviceRef = new WeakReference<>(this);
        Watchdog.addWatchable(this, 5000L);
        launch();

    }

    /**
     * Splits one NMEA sentence on commas and dispatches on its type; null input and unknown types
     * are dropped.
     */
    private void parseNmea(String sentence) {

        if (sentence == null) {
            return;
        }
        String split[] = sentence.split(",");
        if (split.length > 0) {
            Nmea nmea = Nmea.fromString(split[0]);

            if (nmea == null) {
                return;
            }
            switch (nmea) {
                case GPGSV: //Satellites in view
                    // In a GSV sentence field 3 holds the total satellites in view; zero counts
                    // and counts equal to prevSatellites are not sent.
                    if (split.length > 4) {
                        int satellites = 0;
                        try {
                            satellites = Numbers.parseInt(split[3]);
                            if (satellites > 0) {
                                if (satellites != prevSatellites) {
                                    prevSatellites = satellites;
                                    fireData(new Data().add(getAddress(), DataType.SATELLITES_VISIBLE, satellites));
                                }
                            }
                        } catch (NumberFormatException e) {
                            LLog.e("Invalid number: " + split[3]);
                        }
                    }
                    break;
                case GPGGA: //Global Positioning System Fix Data
                    // Needs field 7 (satellites used) and a non-empty UTC time in field 1 before
                    // any field is read.
                    if (split.length > 7 && split[1] != null && split[1].length() > 0) {

                        String date = split[1];
                        // Joins today's UTC date with the hhmmss time, padding the fraction to
                        // three digits: "123519.5" becomes "123519.500", and "123519" gets ".000".
                        String[] microSplit = date.split("\\.");

                        if (microSplit.length > 1) {
                            microSplit[1] = (microSplit[1] + "000").substring(0, 3);
                            date = TimeUtil.formatTimeUTC(System.currentTimeMillis(), "yyyy-MM-dd") + " " + microSplit[0] + '.' + microSplit[1];
                        } else {
                            date = TimeUtil.formatTimeUTC(System.currentTimeMillis(), "yyyy-MM-dd") + " " + microSplit[0] + ".000";
                        }
                        long time = TimeUtil.parseTimeUTC(date, "yyyy-MM-dd HHmmss.S");
                        double lat = 0.0;
                        // Latitude is ddmm.mmmm: "4807.038" gives 48 + 7.038 / 60 = 48.1173;
                        // fields of three characters or fewer leave 0.
                        if (split[2].length() > 3) {
                            lat = Numbers.parseInt(split[2].substring(0, 2)) + Numbers.parseDouble(split[2].substring(2)) / 60.0;
                        }
                        // South turns the latitude negative.
                        if (split[3].equals("S")) lat *= -1;

                        double lng = 0.0;
                        if (split[4].length() > 3) {
                            // Longitude uses three degree digits: "01131.000" gives 11 + 31.0 / 60
                            // = 11.5167; West turns it negative below.
                            lng = Numbers.parseInt(split[4].substring(0, 3)) + Numbers.parseDouble(split[4].substring(3)) / 60.0;
                        }
                        if (split[5].equals("W")) lng *= -1;
                        int satellites = Numbers.parseInt(split[7]);

                        // Only the satellites-used count is sent, and only when both coordinates
                        // are non-zero.
                        if (lat != 0.0 && lng != 0.0) {
                            fireData(new Data()
                                    .add(getAddress(), DataType.SATELLITES_USED, satellites)
                            );
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void close() {
        LLog.d("Closing GPS");
        Watchdog.remove(this);

        if (totalDistance > -1.0) {
            PreferenceKey.TOTAL_DISTANCE.set(totalDistance);
        }

        if (locationMgr != null) {
            // GpsStatus listeners are refused from Android S on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) locationMgr.removeGpsStatusListener(gpsStatusListener);
            Context context = Globals.getAppContext();
            if (context == null) return;

            if (
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED

                    ) {
                LLog.d("No permission to access fine or coarse location");
                return;
            }
            locationMgr.removeUpdates(gpsLocationListener);
            locationMgr.removeNmeaListener(nmeaListener);
        }
    }

    /**
     * Forwards each raw NMEA sentence to parseNmea; the timestamp is not used.
     */
    private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {

        public void onNmeaMessage(String nmeaText, long timestamp) {
            parseNmea(nmeaText);
        }
    };

    /**
     * Loads the total once per process as the larger of the value Man shows and the saved
     * preference, NaN counting as 0: shown 1200, saved 1500 gives 1500.
     */
    private void launch() {
        if (totalDistance < 0.0) {
            double shownTotal = Man.getDouble(getAddress(), DataType.DISTANCE_TOTAL);
            if (Double.isNaN(shownTotal)) shownTotal = 0.0;
            totalDistance = Math.max(shownTotal, PreferenceKey.TOTAL_DISTANCE.getDouble());
        }

        // A second launch with a live manager first closes, so listeners are not registered twice.
        if (locationMgr != null) close();

        LLog.d("Launching GPS");


        Context context = Globals.getAppContext();
        if (context == null) return;

        locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationMgr == null) return;

        // Seeds the shared lastLocation that other devices such as MagneticDevice read; it must
        // follow the locationMgr assignment because getLastLocation queries it.
        SensezGlobals.lastLocation = getLastLocation();

        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED

        ) {
            LLog.d("No permission to access fine or coarse location");
            return;
        }

        int minDistance = PreferenceKey.VERBOSE.isTrue() ? 0 : GPS_MIN_DISTANCE;

        // Registration runs on the main thread because requestLocationUpdates without a Looper
        // argument needs a Looper on the calling thread. An IllegalArgumentException from a
        // missing GPS provider falls back to the network provider; if that also fails a toast is
        // shown and no status or NMEA listener is added.
        SleepAndWake.runInMain(() -> {
            try {
                locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL, minDistance, gpsLocationListener);
            } catch (IllegalArgumentException e) {
                try {
                    locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPS_INTERVAL, minDistance, gpsLocationListener);
                } catch (IllegalArgumentException ex) {
                    ToastHelper.showToastLong(R.string.no_location_device);
                    return;
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) locationMgr.addGpsStatusListener(gpsStatusListener);
            locationMgr.addNmeaListener(nmeaListener);

        });
    }

    /**
     * Legacy status callback for the first-fix and satellite-status events; each reads a fresh
     * GpsStatus and fires the helper's satellite count as SATELLITES_VISIBLE. Permission is
     * checked on every event because getGpsStatus requires location access.
     */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        public void onGpsStatusChanged(int event) {

            Context context = Globals.getAppContext();
            switch (event) {

                case GpsStatus.GPS_EVENT_FIRST_FIX:

                    if (context == null) return;
                    if (
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED

                            ) {
                        return;
                    }
                    GpsStatus status = locationMgr.getGpsStatus(null);

                    LLog.d("First fix");
                    GpsStatusHelper statusHelper = new GpsStatusHelper(event, status);
                    if (statusHelper.getSatellites() != null)
                        fireData(new Data().add(getAddress(), DataType.SATELLITES_VISIBLE, statusHelper.getSatellites().length));

                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (context == null) return;
                    if (
                            (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                            &&
                                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            )
                            ) {
                        return;
                    }

                    GpsStatus satelliteStatus = locationMgr.getGpsStatus(null);
                    GpsStatusHelper satelliteStatusHelper = new GpsStatusHelper(event, satelliteStatus);
                    if (satelliteStatusHelper.getSatellites() == null) return;
                    fireData(new Data().add(getAddress(), DataType.SATELLITES_VISIBLE, satelliteStatusHelper.getSatellites().length));
                    break;
            }


        }
    };


    /**
     * Falls back in order: the listener's last fix, the platform's last GPS fix, the last network
     * fix, then a location built from the saved preference coordinates. Returns null only without
     * a context or permission.
     */
    private Location getLastLocation() {

        if (gpsLocationListener != null && gpsLocationListener.prevLocation != null) {
            return gpsLocationListener.prevLocation;
        }
        Context context = Globals.getAppContext();
        if (context == null) return null;
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED

        ) {
            LLog.d("No permission to access fine or coarse location");
            return null;
        }

        Location loc = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (loc == null) {
            loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(PreferenceKey.LAST_LOCATION_LAT.getDouble());
            loc.setLongitude(PreferenceKey.LAST_LOCATION_LONG.getDouble());
        }
        return loc;
    }


    /**
     * Keeps the running state for derived values; handleLocationChanged is synchronized because
     * each fix runs on its own thread and fixes must not interleave.
     */
    private class GpsLocationListener implements LocationListener {
        /**
         * prevLocation is the last fix, used for distance, speed and bearing; prevSlopeLocation
         * with prevSlopeAltitude is the reference point for slope.
         */
        private Location prevLocation = null, prevSlopeLocation = null;
        /**
         * slope and altitude are moving averages; altitude stays NaN until a fix carries altitude.
         */
        private double slope = 0.0, altitude = Double.NaN;
        /**
         * Counts warm-up altitude samples before slope and climb are computed.
         */
        private int altitudeCount = 0;
        private double prevSlopeAltitude = Double.NaN;
        /**
         * Distance, ascent and descent gathered while Man.isShowNew is false, added to the shown
         * values once it turns true.
         */
        private double dummyDistance = 0.0, dummyAscent = 0.0, dummyDescent = 0.0;
        /**
         * Reference altitude for the ascent and descent thresholds.
         */
        private double prevAscentAltitude = Double.NaN;


        /**
         * Time of the last save of totalDistance, limiting saves to one per minute.
         */
        private long distanceUpdate = 0;

        private synchronized void handleLocationChanged(long now, Location location) {

            double[] loc = new double[]{
                    location.getLatitude(),
                    location.getLongitude()};



            Data dataMsg = new Data()
                    .add(getAddress(), DataType.LOCATION, loc);
            if (dataMsg != null) {

                // Records the fix time that onWatchdogTimer checks for the no-fix alarm.
                gpsLastUpdate = now;
                if (location.hasAltitude()) {
                    // The first fix with altitude seeds the average and the slope reference.
                    if (Double.isNaN(altitude)) {
                        altitude = location.getAltitude();
                        prevSlopeAltitude = altitude;
                        prevSlopeLocation = location;
                    } else {
                        // The first six samples after seeding (altitudeCount 0 to 5) only settle
                        // the average and move the references; no altitude, slope or climb is sent
                        // yet.
                        if (altitudeCount++ < 6) {
                            prevAscentAltitude = altitude;
                            // Exponential average with the ALTITUDE factor f: with f 0.2, average
                            // 100 and reading 110 the result is 102.
                            altitude = altitude * (1.0 - DataType.ALTITUDE.floatAvgFactor()) + DataType.ALTITUDE.floatAvgFactor() * location.getAltitude();
                            prevSlopeAltitude = altitude;
                            prevSlopeLocation = location;


                        } else {
                            altitude = altitude * (1.0 - DataType.ALTITUDE.floatAvgFactor()) + DataType.ALTITUDE.floatAvgFactor() * location.getAltitude();
                            // Slope is rise over horizontal run, smoothed with the SLOPE factor: 1
                            // m rise over 20 m gives a sample of 0.05.
                            double slopeDistance = location.distanceTo(prevSlopeLocation);
                            if (slopeDistance > SLOPE_DISTANCE_DELTA) {
                                double altitudeDelta = altitude - prevSlopeAltitude;
                                slope = slope * (1.0 - DataType.SLOPE.floatAvgFactor()) + DataType.SLOPE.floatAvgFactor() * altitudeDelta / slopeDistance;
                                dataMsg.add(getAddress(), DataType.SLOPE, slope);
                                prevSlopeAltitude = altitude;
                                prevSlopeLocation = location;
                            }


                            dataMsg.add(getAddress(), DataType.ALTITUDE, altitude);

                            if (Double.isNaN(prevAscentAltitude)) prevAscentAltitude = altitude;

                            double ascentDelta = altitude - prevAscentAltitude;

                            // With reference 200 and altitude 206 the delta is 6, so 6 plus any
                            // buffered ascent is added to ASCENT and the reference moves to 206.
                            // Descent adds the negative delta, so DESCENT builds up as a negative
                            // number.
                            if (ascentDelta > ASCENT_DELTA) {
                                if (Man.isShowNew()) {
                                    double ascent = Man.getDouble(getAddress(), DataType.ASCENT);
                                    if (Double.isNaN(ascent)) ascent = 0.0;
                                    ascent += ascentDelta + dummyAscent;
                                    dummyAscent = 0.0;
                                    dataMsg.add(getAddress(), DataType.ASCENT, ascent);
                                } else {
                                    dummyAscent += ascentDelta;
                                }

                            } else if (ascentDelta < -ASCENT_DELTA) {
                                if (Man.isShowNew()) {
                                    double descent = Man.getDouble(getAddress(), DataType.DESCENT);
                                    if (Double.isNaN(descent)) descent = 0.0;
                                    descent += ascentDelta + dummyDescent;
                                    dummyDescent = 0.0;
                                    dataMsg.add(getAddress(), DataType.DESCENT, descent);
                                } else {
                                    dummyDescent += ascentDelta;
                                }

                            }
                            // The reference moves only when the 5 m threshold is passed, so slow
                            // climbs under 5 m per fix still add up until they pass it.
                            if (Math.abs(ascentDelta) > ASCENT_DELTA) {
                                prevAscentAltitude = altitude;
                            }

                        }
                    }
                }

                if (prevLocation != null) {
                    double distance = location.distanceTo(prevLocation);
                    // Speed in m/s, e.g. 15 m over 1500 ms gives 10 m/s. Fixes with equal times
                    // make the divisor zero, so they report no speed.
                    double speed = 1000.0 * distance / (location.getTime() - prevLocation.getTime());
                    // Bearing from the previous fix is sent only when Calc.bearing gives a number.
                    double bearing = Calc.bearing(prevLocation, location);
                    if (!Double.isNaN(bearing)) dataMsg.add(getAddress(), DataType.BEARING, bearing);

                    if (Man.isShowNew()) {
                        if (distance > 0) {
                            // The per-session DISTANCE held by Man, while the static totalDistance
                            // keeps the lifetime total.
                            double sessionDistance = Man.getDouble(getAddress(), DataType.DISTANCE);
                            if (Double.isNaN(sessionDistance)) sessionDistance = 0.0;
                            sessionDistance += distance + dummyDistance;
                            dummyDistance = 0.0;
                            dataMsg.add(getAddress(), DataType.DISTANCE, sessionDistance);
                            // Average speed in m/s from session distance over active time in
                            // milliseconds, only after 30 s: 600 m in 120000 ms gives 5 m/s.
                            long time = Man.getLong(ClockDevice.getStaticAddress(), DataType.TIME_ACTIVE);
                            if (time > 30000L) {
                                dataMsg.add(getAddress(), DataType.SPEED_AVG, 1000.0 * sessionDistance / time);
                            }
                        }
                    } else {
                        dummyDistance += distance;
                    }
                    // The lifetime total grows whether or not Man.isShowNew is true.
                    if (distance > 0) {
                        totalDistance += distance;
                        dataMsg.add(getAddress(), DataType.DISTANCE_TOTAL, totalDistance);
                        if (now - distanceUpdate > 60000L) {
                            PreferenceKey.TOTAL_DISTANCE.set(totalDistance);
                            distanceUpdate = now;
                        }

                    }

                    if (location.getTime() != prevLocation.getTime()) dataMsg.add(getAddress(), DataType.SPEED, speed);
                }
                // Some providers put a satellites count in the fix extras; it is sent as
                // SATELLITES_USED.
                Bundle extras = location.getExtras();
                if (extras != null && extras.containsKey("satellites")) {
                    atStateChanged(State.SATELLITES_IN_VIEW, extras.getInt("satellites"));
                    dataMsg.add(getAddress(), DataType.SATELLITES_USED, extras.getInt("satellites"));
                }
                fireData(dataMsg);

                // Updated after firing, so the next fix measures distance and speed from this one.
                prevLocation = location;
                SensezGlobals.lastLocation = location;
            }
        }

        /**
         * Drops null fixes and fixes within 0.01 degrees of zero latitude or longitude; the rest
         * run on a new thread with the time taken on the callback thread.
         */
        public void onLocationChanged(final Location location) {
            final long now = System.currentTimeMillis();
            if (location != null && Math.abs(location.getLongitude()) > 0.01 && Math.abs(location.getLatitude()) > 0.01) {
                SleepAndWake.runInNewThread(new Runnable() {
                    public void run() {

                        handleLocationChanged(now, location);
                    }
                }, "GpsLocationListener.onLocationChanged");
            }
        }

        private void atStateChanged(State state, Object... args) {
        }


        public void onProviderDisabled(String provider) {
            atStateChanged(State.PROVIDER_DISABLED, provider);
        }

        public void onProviderEnabled(String provider) {
            atStateChanged(State.PROVIDER_ENABLED, provider);
        }

        /**
         * Logs provider status changes and also sends any satellites count found in the extras.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    LLog.d("Status provider out of service");
                    atStateChanged(State.PROVIDER_OUT_OF_SERVICE, provider);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    LLog.d("Status provider temporarily unavailable");
                    atStateChanged(State.PROVIDER_TEMPORARILY_UNAVAILABLE, provider);
                    break;
                case LocationProvider.AVAILABLE:
                    atStateChanged(State.PROVIDER_AVAILABLE, provider);
                    break;
            }
            if (extras != null && extras.containsKey("satellites")) {
                atStateChanged(State.SATELLITES_IN_VIEW, extras.getInt("satellites"));
                fireData(new Data().add(getAddress(), DataType.SATELLITES_USED, extras.getInt("satellites")));
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so launch and getLastLocation see this
     * listener already built.
     */
    private final GpsLocationListener gpsLocationListener = new GpsLocationListener();


    private static final boolean DEBUG = false;

    /**
     * Weak reference to the most recently built device, used by inject without keeping the device
     * alive.
     */
    private static WeakReference<GpsDevice> deviceRef =  null;



    /**
     * True when any enabled location provider exists, not only GPS.
     */
    public static boolean available() {
        Context context = Globals.getAppContext();
        if (context == null) return false;

        LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationMgr == null) return false;
        List<String> providers = locationMgr.getProviders(true);
        return providers.size() > 0;
    }

    /**
     * Sets 0 rather than -1, so launch will not reload the saved value, and the next save writes
     * 0.
     */
    public static void resetTotalDistance() {
        totalDistance = 0;
    }

    @Override
    public void onWatchdogTimer(long timer) {
        long now = System.currentTimeMillis();

        if (!Man.isShowNew()) return;

        if (gpsLastUpdate > 0 && (now - gpsLastUpdate) > 120000L && checkGPS) {
            SleepAndWake.runInMain(new Runnable() {

                @Override
                public void run() {
                    Context context = Globals.getAppContext();
                    if (context != null) {
                        Sound.play(context, R.raw.alarm);
                    }

                    ToastHelper.showToastLong(R.string.gps_not_available);
                    gpsLastUpdate = now - 90000L;
                }
            }, "GpsDevice.onWatchdogTimer");
        }
    }

    @Override
    public void onWatchdogClose() {

    }


    /**
     * -1 until the first fix, so the watchdog never alarms before any fix has arrived.
     */
    private static long gpsLastUpdate = -1;

    /**
     * Fires one value as if it came from the current device; does nothing when no device was built
     * or it was collected.
     */
    public static void inject(double value, DataType type) {
        if (deviceRef == null) return;
        GpsDevice device = deviceRef.get();
        if (device == null) return;
        device.fireData(new Data().add(device.getAddress(), type, value));
    }
    /**
     * Address derived from the GPS type name, usable without an instance.
     */
    static String getStaticAddress() {
        return StringUtil.proper(InternalType.GPS.name());
    }
}
