/*
 * Keeps one shared manager for Bluetooth scanning that finds classic and Low Energy devices,
 * records each one by address in a common map, and connects the devices the user has selected. Low
 * Energy results arrive through one of two scan callbacks built in the constructor and all pass
 * through parseScanResult, which updates the device record, fires scan events and starts, retries
 * or rebuilds the GATT connection. A classic scan walks the bonded devices, queues selected ones
 * and connects them one at a time through a BTConnectThread, whose listener opens the BTDevice
 * once a socket exists. mScanning and stopper track the single running Low Energy scan, which
 * stops itself after 30 seconds. btConnectThread is read and written under the btDeviceQueue lock
 * so that only one classic connection attempt is pending at a time.
 */
package com.pelbenix.sensez.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.bluetooth.ble.BleDevice;
import com.pelbenix.sensez.bluetooth.ble.GattAttribute;
import com.pelbenix.sensez.bluetooth.classic.BTConnectThread;
import com.pelbenix.sensez.bluetooth.classic.BTDevice;
import com.pelbenix.sensez.bluetooth.util.BTHelper;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScanManager;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The BlueMan is a {@link ScanManager} for dealing with Bluetooth and Bluetooth Low Energy scanning and
 * device reading.
 */
public class BlueMan implements ScanManager {
    private static final boolean DEBUG = false;

    /**
     * Maps ScanCallback error codes to readable names for the scan-failure log line.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public enum ScanFailure {
        NO_ERROR(0),
        SCAN_FAILED_ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
        SCAN_FAILED_INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
        SCAN_FAILED_FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
        SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES(ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES);

        final int id;

        ScanFailure(int id) {
            this.id = id;
        }

        /**
         * Linear search over the constants; an unknown code such as 99 returns NO_ERROR, the same
         * as code 0.
         */
        public static ScanFailure fromId(int id) {
            for (ScanFailure scanFailure : values()) {
                if (scanFailure.id == id) return scanFailure;
            }
            return NO_ERROR;
        }
    };


    private static BlueMan instance = null;

    /**
     * Stays null when no context, manager or adapter is available, and every scan entry point then
     * returns false.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * True from a successful startBLEScan until stopLeScan, so a second start is refused and a
     * second stop does nothing.
     */
    private boolean mScanning;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback leScanCallbackAPI21 = null;
    /**
     * Addresses already handled by a classic scan, so the discovery log line and the new-device
     * event fire once per address rather than on every scan.
     */
    private Set<String> foundDevices = new HashSet<String>();
    private BluetoothLeScanner scannerAPI21 = null;
    /**
     * Difference between wall-clock time and the scan's boot-based timestamps, taken from the
     * first result; 0 means not yet measured.
     */
    private long scanTimeOffset = 0l;
    /**
     * Handle to the pending 30-second auto-stop of the Low Energy scan, or null when none is
     * pending.
     */
    private SleepAndWake.Stopper stopper = null;
    /**
     * Request code passed with the enable-Bluetooth intent, so the activity's result handler can
     * recognize the reply.
     */
    public static final int REQUEST_ENABLE_BT = 8001;


    /**
     * On API 18 and above the adapter comes from the system BluetoothManager; a null app context
     * returns at once, leaving the adapter null and skipping the enable prompt. Below API 18 the
     * default adapter is used instead.
     */
    private BlueMan (){
        LLog.d("Starting BlueMan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            Context context = Globals.getAppContext();

            if (context == null) return;
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leScanCallbackAPI21 = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Example: now = 1,000,000,000,000 ms and a timestamp of
                            // 5,000,000,000,000 ns give scanTime = 5,000,000 ms and an offset of
                            // 999,995,000,000 ms, reused for later batch results.
                            long now = System.currentTimeMillis();
                            // Nanoseconds since boot converted to milliseconds.
                            long scanTime = result.getTimestampNanos() / 1000000l;

                            if (scanTimeOffset == 0l) {
                                scanTimeOffset = now - scanTime;
                            }

                            ScanRecord scanRecord = result.getScanRecord();
                            if (scanRecord != null) {
                                // Single results are stamped with the arrival time, not with the
                                // converted scan timestamp.
                                parseScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes(), now);
                            }
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        LLog.d("BLE Scan batch results");
                        // Each batched result is stamped with its own scan time shifted by the
                        // stored offset, so results collected earlier keep their earlier
                        // wall-clock times.
                        long now = System.currentTimeMillis();
                        for (ScanResult result : results) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                long scanTime = result.getTimestampNanos() / 1000000l;

                                if (scanTimeOffset == 0l) {
                                    scanTimeOffset = now - scanTime;
                                }

                                ScanRecord scanRecord = result.getScanRecord();
                                if (scanRecord != null) {
                                    parseScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes(), scanTime + scanTimeOffset);
                                }
                            }
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Unknown codes print as NO_ERROR because of the fromId fallback.
                            LLog.d("BLE Scan failed. Reason: " + ScanFailure.fromId(errorCode));
                        } else {
                            LLog.d("BLE Scan failed. Reason: " + errorCode);
                        }
                    }
                };
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The pre-Lollipop callback carries no timestamp, so the arrival time is used.
                leScanCallback = (device, rssi, scanRecord) -> {
                    LLog.d("Scan callback called");
                    parseScanResult(device, rssi, scanRecord, System.currentTimeMillis());
                };
            }

            if (bluetoothManager != null) bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            LLog.d("BlueMan initializing with BluetoothAdapter");
            if (bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // It is best practice to call isEnable() for the BluetoothAdapter.
        // If it is not (!isEnable()), request that Bluetooth be enabled via
        // a system Activity by calling startActivityForResult() and
        // passing in an ACTION_REQUEST_ENABLE intent.
        // In any case, if bluetoothAdapter is null (not available), ignore it and fail
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // The prompt to enable Bluetooth is only shown when some activity is visible; the
            // toast is shown either way.
            ToastHelper.showToastLong(R.string.bluetooth_not_enabled);
            Activity activity = Globals.getVisibleActivity();
            if (activity != null) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            instance = null;
        }
    }

    /**
     * Records one advertisement: the first sighting of an address creates a
     * ScannedBluetoothDevice, and every sighting updates its read time, adds an RSSI sample,
     * parses the advertisement bytes and fires a scanned event. For a selected device it then
     * creates the GATT connection or, when the device is disconnected, retries it.
     */
    private void parseScanResult(final BluetoothDevice device, int rssi, byte[] scanRecord, long now) {
        ScannedBluetoothDevice sd = scannedDevices.get(device.getAddress());
        boolean isNew = false;
        if (sd == null) {
            isNew = true;
            scannedDevices.put(device.getAddress(), sd = new ScannedBluetoothDevice(device, now, true));
        }

        // Runs for new and known devices alike, so the read time and RSSI always reflect the
        // latest advertisement.
        sd.setTimeRead(now);
        sd.getData().add(device.getAddress(), DataType.RSSI, rssi);

        sd.parseScanRecord(scanRecord);

        if (isNew) LLog.d("New device found: " + device.getAddress() + " " + device.getName());
        Man.fireScanned(sd, isNew);
        Context context = Globals.getAppContext();

        if (context == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) return;

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // Connection work is done only for selected devices; unselected ones are just recorded.
        if (sd.isSelected()) {
            if (sd.bleDevice == null) {
                // Stops the running scan and cancels its auto-stop timer before the first
                // connection object is created.
                stopLeScan();
                sd.bleDevice = new BleDevice(sd, device);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    ((bluetoothManager != null && bluetoothManager.getConnectionState(device, BluetoothGatt.GATT) == BluetoothGatt.STATE_DISCONNECTED) || sd.bleDevice.getState() == BluetoothGatt.STATE_DISCONNECTED)
                    ) {
                stopLeScan();
                // Retry sequence: at count 0 a successful reconnect() raises it to 1; counts 1 to
                // 4 call connect() and go up to 5; at 5 the old connection is closed, a new one is
                // built on another thread and the count returns to 0. A failed reconnect() at
                // count 0 falls through to connect() instead.
                if (sd.reconnectCount > 4) {
                    LLog.d("ReconnectCount too high. Creating new BleDevice for " + sd);
                    if (sd.bleDevice != null) sd.bleDevice.close();
                    // A copy is needed because sd is reassigned above and the lambda may only
                    // capture effectively final locals.
                    ScannedBluetoothDevice sdFinal = sd;
                    SleepAndWake.runInNewThread(() -> sdFinal.bleDevice = new BleDevice(sdFinal, device), "BleDevice.parseScanResult");
                    sd.reconnectCount = 0;
                } else if (sd.reconnectCount < 1 && sd.bleDevice.reconnect()){
                    sd.reconnectCount++;
                    LLog.d("Trying to reconnect GATT for " + sd.getName() + ", reconnect count = " + sd.reconnectCount);
                } else {
                    sd.reconnectCount++;
                    LLog.d("Device reconnect for " + sd.getName() + ", reconnect count = " + sd.reconnectCount);
                    sd.bleDevice.connect();
                }
            }
        }
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static BlueMan getInstance(){
        if (instance == null) instance = new BlueMan();
        return instance;
    }

    /**
     * Shared by the classic and Low Energy paths, keyed by device address, and emptied by close.
     */
    private Map<String, ScannedBluetoothDevice> scannedDevices = new HashMap<>();

    @Override
    public List<ScannedDevice> getScannedDevices() {
        List<ScannedDevice> list = new ArrayList<>();
        list.addAll(scannedDevices.values());
        return list;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopLeScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (!mScanning) return;

        if (stopper != null) {
            stopper.stop();
            stopper = null;
        }
        mScanning = false;
        try {
            // The Lollipop scanner is used only when startBLEScan obtained one; otherwise the scan
            // was started with the legacy call and is stopped the same way.
            if (scannerAPI21 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scannerAPI21.stopScan(leScanCallbackAPI21);
            } else  {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
            Man.fireScanning(ScanType.BLE_SCAN, false);
        } catch (IllegalStateException ise) {
            LLog.d("Could not stop BLE scan", ise);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startBLEScan() {
        Context context = Globals.getAppContext();
        if (context == null) return false;
        if (bluetoothAdapter == null) return false;
        if (mScanning) return false;
        if (!Globals.runMode.isRun()) return false;

        // Stop the scan automatically after 30 seconds
        stopper = SleepAndWake.runInMain(() -> {
                    // Clears its own handle first, so stopLeScan does not try to stop the timer
                    // that is currently firing.
                    stopper = null;
                    stopLeScan();
                }, 30000l, "BleDevice.startLeScan");

        mScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LLog.d("using API21");

            // When no Low Energy scanner is returned, the scan falls back to the legacy
            // startLeScan call below.
            scannerAPI21 = bluetoothAdapter.getBluetoothLeScanner();

            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                        .setReportDelay(0l);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // A rejected scan mode is only logged and the remaining settings are still
                    // applied.
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                } catch (IllegalArgumentException e) {
                    LLog.d("Could not set scan mode");
                }
                scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            if (scannerAPI21 == null) {
                LLog.d("using older API");
                Man.fireScanning(ScanType.BLE_SCAN, true);
                bluetoothAdapter.startLeScan(leScanCallback);
            }
            else {
                Man.fireScanning(ScanType.BLE_SCAN, true);
                // A null filter list reports every advertising device.
                scannerAPI21.startScan(null, scanSettingsBuilder.build(), leScanCallbackAPI21);
            }
        } else {
            LLog.d("using older API");
            Man.fireScanning(ScanType.BLE_SCAN, true);
            bluetoothAdapter.startLeScan(leScanCallback);
        }

        return true;
    }

    /**
     * The one classic connection attempt in progress, or null; reset by the listener, close and
     * stopScan.
     */
    private BTConnectThread btConnectThread = null;
    /**
     * Selected bonded devices waiting for a connection; each startBTScan call takes one device
     * from it.
     */
    private final Queue<BluetoothDevice> btDeviceQueue = new LinkedBlockingQueue<>();

    /**
     * Clears btConnectThread so the next classic scan can start another attempt. A CONNECTED
     * result creates the BTDevice if needed and opens it on the socket; other results only end the
     * scanning state.
     */
    private BTConnectThread.Listener btConnectListener = new BTConnectThread.Listener() {

        @Override
        public void onBluetoothConnected(BTConnectThread.ConnectResult connectResult, final BluetoothDevice bluetoothDevice, final BluetoothSocket socket) {
            synchronized (btDeviceQueue) {
                btConnectThread = null;
            }
            final ScannedBluetoothDevice sd = scannedDevices.get(bluetoothDevice.getAddress());
            if (sd != null) {
                if (connectResult != null) {
                    switch (connectResult) {
                        case CONNECTED:
                            LLog.d("Opening: " + sd.getName());
                            if (sd.btDevice == null) sd.btDevice = BTDevice.create(bluetoothDevice, sd);
                            if (sd.btDevice != null) sd.btDevice.open(socket);
                            break;
                    }
                }
            }
            Man.fireScanning(ScanType.BT_SCAN, false);
        }
    };

    @Override
    public void close() {
        LLog.d("Closing BlueMan");
        for (final ScannedBluetoothDevice sd : scannedDevices.values()) {
            sd.close();
        }
        scannedDevices.clear();
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        synchronized (btDeviceQueue) {
            if (btConnectThread != null) btConnectThread.close();
            btConnectThread = null;
        }
        LLog.d("Closed BlueMan");
    }


    /**
     * Refuses to run without an adapter, while a connection attempt is pending, or outside run
     * mode, returning false. Otherwise it returns true, even when nothing is left to connect.
     */
    private boolean startBTScan() {
        if (bluetoothAdapter == null) {
            LLog.d("No bluetooth adapter available to start BT Scan");
            return false;
        } else if (btConnectThread != null) {
            LLog.d("Connecting to bluetoothDevice still in process.");
            return false;
        }
        if (!Globals.runMode.isRun()) return false;

        Man.fireScanning(ScanType.BT_SCAN, true);

        // Bonded devices are only rescanned once the queue is empty. Example: with two selected
        // sensors, the first call queues both and connects one, the next call connects the other
        // without rescanning, and the call after that rescans.
        if (btDeviceQueue.size() <= 0) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() == 0) {
                LLog.d("No paired devices found");
            } else for (BluetoothDevice btDevice : pairedDevices) {
                BluetoothClass devclass = btDevice.getBluetoothClass();
                if (devclass != null) {
                    String name = BTHelper.getName(btDevice);

                    // Devices whose major class has no matching type are skipped and not added to
                    // foundDevices, like devices with no class at all.
                    BTHelper.BTTypeMajor type = BTHelper.BTTypeMajor.fromInt(devclass.getMajorDeviceClass());

                    if (type == null) {
                        continue;
                    }
                    switch (type) {
                        // Computers and phones are only logged, never recorded or connected.
                        case COMPUTER:
                            if (!foundDevices.contains(btDevice.getAddress()))
                                LLog.d("Found computer " + type + " at: " + btDevice.getAddress() + " with name: " + name + ".");
                            break;
                        case PHONE:
                            if (!foundDevices.contains(btDevice.getAddress()))
                                LLog.d("Found phone " + type + " at: " + btDevice.getAddress() + " with name: " + name + ".");
                            break;
                        default:
                            ScannedBluetoothDevice sd;
                            if ((sd = scannedDevices.get(btDevice.getAddress())) == null) {
                                // Classic devices are created with false as the last argument,
                                // where Low Energy sightings pass true.
                                scannedDevices.put(btDevice.getAddress(), sd = new ScannedBluetoothDevice(btDevice, System.currentTimeMillis(), false));
                            }
                            if (!foundDevices.contains(btDevice.getAddress())) {
                                Man.fireScanned(sd, true);
                            }

                            // Only selected devices without an open BTDevice are queued, and the
                            // contains check keeps a device from being queued twice.
                            if (sd.isSelected() && sd.btDevice == null) {
                                if (!btDeviceQueue.contains(btDevice)) btDeviceQueue.add(btDevice);

                            }
                            break;
                    }
                    foundDevices.add(btDevice.getAddress());
                }
            }
        }
        if (btDeviceQueue.size() > 0) {
            BluetoothDevice bluetoothDevice = btDeviceQueue.poll();
            LLog.d("Trying to connect to Bluetooth bluetoothDevice: " + bluetoothDevice.getAddress() + " " + bluetoothDevice.getName());
            synchronized (btDeviceQueue) {
                btConnectThread = new BTConnectThread(btConnectListener, bluetoothAdapter, bluetoothDevice);
                btConnectThread.start();
            }
        } else Man.fireScanning(ScanType.BT_SCAN, false);

        return true;
    }


    @Override
    public boolean startScan(ScanType scanType) {
        LLog.d("Starting scan " + scanType);
        switch (scanType) {
            case BT_SCAN:
                return startBTScan();
            case BLE_SCAN:
                return startBLEScan();
            default:
                return false;
        }
    }

    @Override
    public void stopScan(ScanType scanType) {
        LLog.d("Stopping scan " + scanType);
        switch (scanType) {
            case BT_SCAN:
                synchronized (btDeviceQueue) {
                    if (btConnectThread != null) btConnectThread.close();
                    btConnectThread = null;
                }
                Man.fireScanning(scanType, false);
                break;
            case BLE_SCAN:
                stopLeScan();
                break;
        }
        // Runs for both scan types and puts back the battery level parse delegate.
        GattAttribute.BATTERY_LEVEL.setParseDelegate(GattAttribute::parseBatteryLevel);
    }
}
