/*
 * Runs ANT+ discovery and connection as a process-wide `ScanManager` singleton. `startScan` posts
 * `startSearch` to the main thread, which opens a `MultiDeviceSearch` for every device type and
 * schedules an automatic stop after 30 seconds. Each found device is stored once per type and
 * number as a `ScannedAntDevice`. When a device that is not already connected appears, a selected
 * one is queued and the search is closed. When the search reports it has stopped, and run mode and
 * `onStopSearch` allow it, one queued device has its connection launched 200 ms later. `search` is
 * guarded by `searchLock` and `stopper` by `stopperLock`, while each `ScannedAntDevice` merges its
 * connection's state and data into `deviceData` and forwards them to `Man`.
 */
package com.pelbenix.sensez.ant;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.pelbenix.sensez.R;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScanManager;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.dialog.Alerts;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.ToastHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AntMan implements ScanManager {
    /**
     * Built lazily by `getInstance` and set back to null by `close`, so the next `getInstance`
     * after a close builds a fresh manager.
     */
    private static AntMan instance = null;
    /**
     * Keyed by plugin device type and device number, for example "HEARTRATE_12345", so the same
     * sensor seen again reuses its entry.
     */
    private Map<String, ScannedAntDevice> scannedDevices = new ConcurrentHashMap<>();
    /**
     * Null while no search is open; it is assigned and closed under `searchLock`.
     */
    private MultiDeviceSearch search;
    private final Object searchLock = new Object();
    private EnumSet<DeviceType> searchDevices = EnumSet.allOf(DeviceType.class);
    /**
     * Holds selected devices found during a search; each waits until the search stops before its
     * connection is launched.
     */
    private Queue<ScannedAntDevice> sdsToConnect = new LinkedBlockingQueue<>();
    /**
     * Handle of the pending 30-second auto-stop, or null when none is scheduled.
     */
    private SleepAndWake.Stopper stopper = null;
    private Object stopperLock = new Object();

    /**
     * `synchronized` ensures that concurrent first calls create only one instance.
     */
    public static synchronized AntMan getInstance() {
        if (instance == null)
            instance = new AntMan();
        return instance;
    }

    @Override
    public List<ScannedDevice> getScannedDevices() {
        // Returns a new list each call, so callers cannot change the map through it.
        List<ScannedDevice> list = new ArrayList<>();
        list.addAll(scannedDevices.values());
        return list;
    }

    /**
     * One discovered device. It owns at most one live `AntDevice` connection and listens to it, so
     * connection state and data are re-published under this entry.
     */
    private class ScannedAntDevice extends ScannedDevice implements Device.Listener {

        private com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult searchResult;
        private AntDevice antDevice = null;


        ScannedAntDevice(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult searchResult) {
            this.searchResult = searchResult;
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // Selecting posts the connection start to the main thread; deselecting closes any live
            // connection and drops it, so a later selection creates a new one.
            if (selected) {
                SleepAndWake.runInMain(this::launchConnection);
            } else {
                if (antDevice != null)
                    antDevice.close();
                antDevice = null;
            }
        }

        @Override
        public String getName() {
            String name = searchResult.getDeviceDisplayName();
            // Plugin display names starting with "device", in any case, are replaced by the string
            // of the mapped device type; any other name is kept.
            if (name.toLowerCase().startsWith("device")) {
                return getDeviceType().toString();
            } else {
                return name;
            }
        }

        @Override
        public String getAddress() {
            // Uses only the device number, for example "ANT_12345", unlike the `scannedDevices`
            // key, which also includes the type.
            return "ANT_" + searchResult.getAntDeviceNumber();
        }

        @Override
        public com.pelbenix.sensez.device.DeviceType getDeviceType() {
            // Any plugin type not listed here, such as a future type, maps to `TYPE_UNKNOWN`.
            switch (searchResult.getAntDeviceType()) {
                case BIKE_POWER:
                    return com.pelbenix.sensez.device.DeviceType.ANT_BIKE_POWER;
                case CONTROLLABLE_DEVICE:
                    return com.pelbenix.sensez.device.DeviceType.ANT_CONTROLLABLE_DEVICE;
                case FITNESS_EQUIPMENT:
                    return com.pelbenix.sensez.device.DeviceType.ANT_FITNESS_EQUIPMENT;
                case BLOOD_PRESSURE:
                    return com.pelbenix.sensez.device.DeviceType.ANT_BLOOD_PRESSURE;
                case GEOCACHE:
                    return com.pelbenix.sensez.device.DeviceType.ANT_GEOCACHE;
                case ENVIRONMENT:
                    return com.pelbenix.sensez.device.DeviceType.ANT_ENVIRONMENT;
                case WEIGHT_SCALE:
                    return com.pelbenix.sensez.device.DeviceType.ANT_WEIGHT_SCALE;
                case HEARTRATE:
                    return com.pelbenix.sensez.device.DeviceType.ANT_HEARTRATE;
                case BIKE_SPDCAD:
                    return com.pelbenix.sensez.device.DeviceType.ANT_BIKE_SPDCAD;
                case BIKE_CADENCE:
                    return com.pelbenix.sensez.device.DeviceType.ANT_BIKE_CADENCE;
                case BIKE_SPD:
                    return com.pelbenix.sensez.device.DeviceType.ANT_BIKE_SPD;
                case STRIDE_SDM:
                    return com.pelbenix.sensez.device.DeviceType.ANT_STRIDE_SDM;
                default:
                    return com.pelbenix.sensez.device.DeviceType.TYPE_UNKNOWN;
            }
        }

        @Override
        public int getIconId() {
            return R.mipmap.ic_ant;
        }


        /**
         * Creates the type-specific connection only while `antDevice` is null, so a second call
         * from selection or from the queue does not open another one. `BIKE_SPDCAD` and `BIKE_SPD`
         * both use `AntBikeSpeedDistance`. Types without a case, such as blood pressure, only show
         * a "not yet implemented" toast.
         */
        void launchConnection() {
            LLog.d("Launching connection");
            switch (searchResult.getAntDeviceType()) {
                case BIKE_POWER:
                    if (antDevice == null)
                        antDevice = new AntBikePower(searchResult, this);
                    else {
                        LLog.d("Found " + searchResult.getAntDeviceType() + ", which already exists");
                    }
                    break;
                case HEARTRATE:
                    if (antDevice == null)
                        antDevice = new AntHeartrateDevice(searchResult, this);
                    else {
                        LLog.d("Found " + searchResult.getAntDeviceType() + ", which already exists");
                    }
                    break;
                case BIKE_SPDCAD:
                    if (antDevice == null)
                        antDevice = new AntBikeSpeedDistance(searchResult, this);
                    else {
                        LLog.d("Found " + searchResult.getAntDeviceType() + ", which already exists");
                    }
                    break;
                case BIKE_CADENCE:
                    if (antDevice == null)
                        antDevice = new AntBikeCadence(searchResult, this);
                    else {
                        LLog.d("Found " + searchResult.getAntDeviceType() + ", which already exists");
                    }
                    break;
                case BIKE_SPD:
                    if (antDevice == null)
                        antDevice = new AntBikeSpeedDistance(searchResult, this);
                    else {
                        LLog.d("Found " + searchResult.getAntDeviceType() + ", which already exists");
                    }
                    break;
                case STRIDE_SDM:
                    if (antDevice == null)
                        antDevice = new AntStride(searchResult, this);
                    else {
                        LLog.d("Found " + searchResult.getAntDeviceType() + ", which already exists");
                    }
                    break;
                default:
                    Context context = Globals.getAppContext();
                    if (context != null)
                        ToastHelper.showToastLong(context.getString(R.string.not_yet_implemented, StringUtil.proper(searchResult.getAntDeviceType().toString())));
                    break;
            }
        }

        @Override
        public void onDeviceState(Device device, Device.StateInfo state) {
            // A state change is recorded as a `STATE` entry, so it reaches `deviceData` and `Man`
            // the same way as sensor data.
            Data data = new Data().add(getAddress(), DataType.STATE, state.toString());
            deviceData.merge(data);
            Man.fireData(this, data, true);
        }

        @Override
        public void onDeviceData(Device device, Data data) {
            deviceData.merge(data);
            Man.fireData(this, data, true);
        }

        @Override
        public void onCommandDone(Device device, String commandId, byte[] data, boolean success, boolean closeOnDone) {
            // Only the `closeOnDone` flag decides whether the connection closes; `success` and the
            // returned bytes are ignored.
            if (closeOnDone)
                close();
        }

        @Override
        public void close() {
            if (antDevice != null)
                antDevice.close();
            // Nulling the field lets a later `launchConnection` build a fresh connection.
            antDevice = null;
        }

    }

    private AntMan() {
        LLog.d("Starting AntMan");
    }

    private MultiDeviceSearch.SearchCallbacks callback = new MultiDeviceSearch.SearchCallbacks() {
        @Override
        public void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound) {
            // The same id format is the map key, so a repeated sighting finds the existing entry
            // and `isNew` stays false.
            String id = deviceFound.getAntDeviceType() + "_" + deviceFound.getAntDeviceNumber();
            boolean isNew = false;
            LLog.d("Found ANT+ device " + id);
            ScannedAntDevice sd;
            if ((sd = scannedDevices.get(id)) == null) {
                scannedDevices.put(id, sd = new ScannedAntDevice(deviceFound));
                isNew = true;
            }
            // An already-connected device neither joins the queue nor ends the search.
            if (deviceFound.isAlreadyConnected()) {
                LLog.d("Device " + id + " already connected");
            } else {
                // The `contains` check keeps one queue entry per device when the same sensor is
                // reported several times.
                if (sd.isSelected() && !sdsToConnect.contains(sd)) {
                    sdsToConnect.offer(sd);
                }
                // Any sighting of an unconnected device closes the search, whether or not it is
                // selected; the close runs on a new thread.
                searchClose(true);
            }
            Man.fireScanned(sd, isNew);
        }

        @Override
        public void onSearchStopped(RequestAccessResult reason) {
            LLog.d("Search stopped for the following reason: " + reason);
            // A queued device is launched only in run mode and when `onStopSearch` allows it. Only
            // one device is polled per stop, after a 200 ms delay on the main thread. Otherwise
            // the search is closed on the current thread.
            if (Globals.runMode.isRun() && onStopSearch(reason)) {
                final ScannedAntDevice finalSd = sdsToConnect.poll();
                if (finalSd != null) {
                    SleepAndWake.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            finalSd.launchConnection();
                        }
                    }, 200, "AntMan.onSearchStopped");
                }
            } else {
                searchClose(false);
            }
        }

        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {
            // `UNAVAILABLE` is only logged, while `UNKNOWN_OLDSERVICE` tells the user by toast.
            if (supportsRssi == MultiDeviceSearch.RssiSupport.UNAVAILABLE) {
                LLog.d("RSSI info not available");
            } else if (supportsRssi == MultiDeviceSearch.RssiSupport.UNKNOWN_OLDSERVICE) {
                ToastHelper.showToastLong(R.string.rssi_might_be_supported);
            }
            LLog.d("Started searching for ANT+ devices");
        }
    };

    /**
     * First cancels the pending auto-stop under `stopperLock` and reports scanning as finished. It
     * then closes the search, either on a new thread or on the caller's thread. Inside
     * `searchLock`, `search` is checked again, so of two racing callers only one closes it, and
     * the other finds null.
     */
    private void searchClose(boolean inNewThread) {
        synchronized (stopperLock) {
            if (stopper != null) {
                stopper.stop();
                stopper = null;
            }
        }
        Man.fireScanning(ScanType.ANT_SCAN, false);
        LLog.d("Closing search");
        if (inNewThread)
            SleepAndWake.runInNewThread(() -> {
                if (search != null) {
                    synchronized (searchLock) {
                        if (search != null)
                            search.close();
                        search = null;
                    }
                }
            }, "AntMan.searchClose");
        else if (search != null) {
            synchronized (searchLock) {
                if (search != null)
                    search.close();
                search = null;
            }
        }
    }

    private MultiDeviceSearch.RssiCallback rssiCallback = new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(final int resultId, final int rssi) {
            // Finds the device whose search `resultID` matches and only logs the value; no RSSI is
            // stored here.
            SleepAndWake.runInMain(() -> {
                for (ScannedAntDevice result : scannedDevices.values()) {
                    if (result.searchResult.resultID == resultId) {
                        LLog.d("RSSI for ResultId = " + resultId + " = " + rssi);
                        break;
                    }
                }
            }, "AntMan.rssiCallback");
        }
    };

    /**
     * Static, so the missing-plugin dialog is offered at most once per process, even across
     * `close` and a new instance.
     */
    private static boolean firstTryMissing = true;

    /**
     * Handles the reason the search stopped and returns whether connecting may continue.
     * When the ANT+ plugin is missing, the user is offered to install it from the store.
     */
    private boolean onStopSearch(RequestAccessResult result) {
        boolean mayContinue = true;

        switch (result) {
            case SUCCESS:
                break;
            case USER_CANCELLED:
                break;
            case CHANNEL_NOT_AVAILABLE:
                LLog.d("Channel Not Available");
                break;
            case ADAPTER_NOT_DETECTED:
                LLog.d("ANT Adapter Not Available. Built-in ANT hardware or external adapter required.");
                mayContinue = false;
                break;
            case BAD_PARAMS:
                LLog.d("Bad request parameters.");
                break;
            case OTHER_FAILURE:
                LLog.d("RequestAccess failed. See logcat for details.");
                break;
            case DEPENDENCY_NOT_INSTALLED:
                final Context context = Globals.getAppContext();
                if (context != null) {
                    // NO adds 4 and CANCEL adds 1, and the dialog is offered only while the total
                    // is below 4. One NO ends the offers for good (0+4=4). Cancels across runs add
                    // up, for example after three cancels the value is 3 and the dialog still
                    // appears, and a fourth makes it 4.
                    int cancelled = PreferenceKey.ANTPLUS_INSTALL_CANCELED.getInt();
                    if (cancelled < 4) {
                        if (firstTryMissing) {
                            try {
                                // Cleared before showing, so a show that throws
                                // `BadTokenException` is not retried either.
                                firstTryMissing = false;
                                Alerts.showYesNoDialog(Globals.getVisibleActivity(),
                                        R.string.missing_dependency,
                                        context.getString(R.string.missing_dependency_msg, AntPlusHeartRatePcc.getMissingDependencyName()),
                                        R.string.go_to_store,
                                        R.string.showNoMore, new Alerts.Listener() {
                                    @Override
                                    public void onClick(Alerts.ClickResult clickResult) {
                                        switch (clickResult) {
                                            case YES:
                                                Intent startStore =
                                                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));

                                                // Android requires this flag when the starting
                                                // context is not an Activity.
                                                startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                try {
                                                    context.startActivity(startStore);
                                                } catch (ActivityNotFoundException e) {
                                                    // Without an app that handles the store URI, the
                                                    // user gets a toast instead of a crash.
                                                    ToastHelper.showToastLong(R.string.could_not_find_playstore);
                                                }
                                                break;
                                            case NO:
                                                PreferenceKey.ANTPLUS_INSTALL_CANCELED.set(PreferenceKey.ANTPLUS_INSTALL_CANCELED.getInt() + 4);
                                                break;
                                            case CANCEL:
                                                PreferenceKey.ANTPLUS_INSTALL_CANCELED.set(PreferenceKey.ANTPLUS_INSTALL_CANCELED.getInt() + 1);
                                                break;
                                        }
                                    }
                                }, -1);
                                // Reached only when the dialog was shown, so the queued device is
                                // not connected while the user decides.
                                mayContinue = false;
                            } catch (WindowManager.BadTokenException e) {
                                LLog.d("Could not show Alert", e);
                            }
                        }
                    }
                }
                break;
            case UNRECOGNIZED:
                LLog.d("Failed: UNRECOGNIZED. PluginLib Upgrade Required?");
                break;
            default:
                LLog.d("Unrecognized result: " + result);
                break;
        }

        return mayContinue;
    }

    @Override
    public void close() {
        LLog.d("Closing AntMan");
        // The search is closed on a new thread, and every device connection is then closed on this
        // thread before the map is emptied.
        searchClose(true);
        LLog.d("Closing ANT devices");

        for (ScannedAntDevice sd : scannedDevices.values()) {
            sd.close();
        }
        scannedDevices.clear();
        // Clearing the singleton makes the next `getInstance` build a new manager with empty
        // state.
        instance = null;
        LLog.d("Closed AntMan");
    }

    private void startSearch() {
        Context appContext = Globals.getAppContext();
        // Without an app context or outside run mode nothing starts, and no scanning-started event
        // is sent.
        if (appContext != null && Globals.runMode.isRun()) {
            Man.fireScanning(ScanType.ANT_SCAN, true);

            synchronized (searchLock) {
                search = new MultiDeviceSearch(appContext, searchDevices, callback, rssiCallback);
            }
            // Stop searching automatically after 30 seconds
            stopper = SleepAndWake.runInMain(() -> {
                // The firing stopper clears its own handle first, so `searchClose` does not try to
                // stop a timer that has already run.
                synchronized (stopperLock) {
                    stopper = null;
                }
                searchClose(false);
            }, 30000, "AntMan.startSearch");
        }
    }

    @Override
    public boolean startScan(ScanType type) {
        // Returns true at once, before the main thread runs `startSearch`, which may still decide
        // not to search. The scan type is not used.
        SleepAndWake.runInMain(() -> startSearch(), "AntMan.startScan");
        return true;
    }

    @Override
    public void stopScan(ScanType type) {
        // The scan type is ignored; the search is closed on a new thread so the caller does not
        // wait for the plugin.
        LLog.d("Forced stop scan");
        searchClose(true);
    }
}
