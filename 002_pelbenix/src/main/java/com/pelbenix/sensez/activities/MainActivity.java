/*
 * The launcher screen lists the scanned devices and starts the ANT, BLE and classic Bluetooth
 * scans when it is created. It registers as Man's listener, so device and scan events arrive here
 * on the main thread. A device event redraws one row or the whole list, and a scan event updates
 * the title. When a Bluetooth scan ends, this class starts it again after RESCAN_PAUSE while the
 * activity lives. onResume and onPause switch Man's showNew on and off, and onDestroy closes Man
 * and clears the run flag.
 */
package com.pelbenix.sensez.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.ant.AntMan;
import com.pelbenix.sensez.bluetooth.BlueMan;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.device.ScanManager;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.util.Globals;
import com.pelbenix.util.util.SleepAndWake;

import java.util.EnumSet;
import java.util.Set;

/**
 * The launcher: lists the devices Man knows and starts the scans.
 */
public class MainActivity extends Activity implements Man.Listener {
    private static final int REQUEST_LOCATION = 1;
    /**
     * Pause before a Bluetooth scan that ended is started again, in ms.
     */
    private static final long RESCAN_PAUSE = 5000;
    private DeviceListAdapter adapter;
    /**
     * Scan types running now; the title reads "scanning" while this set holds any.
     */
    private final Set<ScanManager.ScanType> scanning = EnumSet.noneOf(ScanManager.ScanType.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setAppContext(getApplicationContext());
        Globals.setVisibleActivity(this);
        Globals.runMode.setRun(true);
        Device.setPausing(false);
        setContentView(R.layout.activity_main);
        // Only asks when fine location is not granted yet; the scans below start at once without
        // waiting for the answer.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        // Tapping a row toggles its details; the lambda reads the adapter field, which is assigned
        // before any tap can arrive.
        adapter = new DeviceListAdapter(this, R.layout.device_row, null, device -> {
            device.setExpanded(!device.isExpanded());
            adapter.notifyDataSetChanged();
        });
        ((ListView) findViewById(R.id.deviceList)).setAdapter(adapter);
        // The listener is set before the scans start, so their first callbacks reach this activity
        // and not a null listener.
        Man.setListener(this);
        AntMan.getInstance().startScan(ScanManager.ScanType.ANT_SCAN);
        BlueMan.getInstance().startScan(ScanManager.ScanType.BLE_SCAN);
        BlueMan.getInstance().startScan(ScanManager.ScanType.BT_SCAN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.setVisibleActivity(this);
        Man.setShowNew(true);
    }

    @Override
    protected void onPause() {
        // New data stops being shown before the activity leaves the front.
        Man.setShowNew(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Man.close();
        Globals.runMode.setRun(false);
        super.onDestroy();
    }

    @Override
    public void onScanned(ScannedDevice device, boolean isNew) {
        // A new device changes the rows, so the whole list is redrawn; a known device redraws only
        // its own row.
        if (isNew) adapter.dataSetChanged();
        else adapter.drawUpdate(device);
    }

    @Override
    public void onDeviceChanged(ScannedDevice device) {
        adapter.drawUpdate(device);
    }

    @Override
    public void onScanning(ScanManager.ScanType scanType, boolean isScanning) {
        if (isScanning) scanning.add(scanType);
        else scanning.remove(scanType);
        // The title depends on all running scans: if ANT stops while BLE still runs, it stays
        // "scanning".
        setTitle(scanning.isEmpty() ? R.string.app_name : R.string.scanning);
        // BlueMan's scans end (LE after 30 s, classic after each connection step); each new scan
        // connects the selected devices and reconnects dropped ones.
        if (!isScanning && scanType != ScanManager.ScanType.ANT_SCAN) {
            // The delayed task checks isDestroyed, so no rescan starts after onDestroy has closed
            // Man.
            SleepAndWake.runInMain(() -> {
                if (!isDestroyed()) BlueMan.getInstance().startScan(scanType);
            }, RESCAN_PAUSE, "MainActivity.rescan");
        }
    }
}
