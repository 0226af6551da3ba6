package com.pelbenix.sensez.internal;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The satellites a GpsStatus reports for a status event.
 */
class GpsStatusHelper {
    private final GpsSatellite[] satellites;

    GpsStatusHelper(int event, GpsStatus status) {
        if (status == null) {
            satellites = null;
            return;
        }
        List<GpsSatellite> list = new ArrayList<>();
        for (GpsSatellite satellite : status.getSatellites()) {
            list.add(satellite);
        }
        satellites = list.toArray(new GpsSatellite[0]);
    }

    /**
     * Null when there was no status.
     */
    GpsSatellite[] getSatellites() {
        return satellites;
    }
}
