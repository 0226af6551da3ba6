// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A search for devices of the given types, live from construction until close. The side playing
 * the radio finds it with {@link #live} and reports through its callbacks; once closed, its
 * report methods do nothing.
 */
public class MultiDeviceSearch {
    private static final List<MultiDeviceSearch> LIVE = new CopyOnWriteArrayList<>();

    public enum RssiSupport {
        AVAILABLE, UNAVAILABLE, UNKNOWN_OLDSERVICE
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport supportsRssi);
        void onDeviceFound(MultiDeviceSearchResult deviceFound);
        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    private final SearchCallbacks callbacks;
    private final RssiCallback rssiCallback;
    private volatile boolean closed = false;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks, RssiCallback rssiCallback) {
        this.callbacks = callbacks;
        this.rssiCallback = rssiCallback;
        LIVE.add(this);
    }

    /** Searches not yet closed, oldest first. */
    public static List<MultiDeviceSearch> live() {
        return new ArrayList<>(LIVE);
    }

    public boolean isClosed() {
        return closed;
    }

    public void reportSearchStarted(RssiSupport supportsRssi) {
        if (!closed) callbacks.onSearchStarted(supportsRssi);
    }

    public void reportDeviceFound(MultiDeviceSearchResult deviceFound) {
        if (!closed) callbacks.onDeviceFound(deviceFound);
    }

    public void reportSearchStopped(RequestAccessResult reason) {
        if (!closed) callbacks.onSearchStopped(reason);
    }

    public void reportRssi(int resultId, int rssi) {
        if (!closed) rssiCallback.onRssiUpdate(resultId, rssi);
    }

    public void close() {
        closed = true;
        LIVE.remove(this);
    }
}
