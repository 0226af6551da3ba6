package com.pelbenix.util.util;

import android.location.Location;

public class Calc {
    /**
     * Initial great-circle bearing from one location to the next in radians, clockwise from
     * north in [0, 2π): due east gives π/2. NaN when either is missing or both are at the same
     * place, since no direction follows from them.
     */
    public static double bearing(Location from, Location to) {
        if (from == null || to == null) return Double.NaN;
        if (from.getLatitude() == to.getLatitude() && from.getLongitude() == to.getLongitude())
            return Double.NaN;
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        double bearing = Math.atan2(y, x);
        return bearing < 0 ? bearing + 2 * Math.PI : bearing;
    }
}
