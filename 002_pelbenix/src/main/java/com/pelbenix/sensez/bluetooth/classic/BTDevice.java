package com.pelbenix.sensez.bluetooth.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Device of a classic Bluetooth link. No data protocol is known for these devices, so what
 * they send is only logged.
 */
public class BTDevice extends Device {
    private final BluetoothDevice device;
    private volatile BluetoothSocket socket = null;
    private volatile boolean closed = false;

    private BTDevice(BluetoothDevice device, Listener listener) {
        super(listener);
        this.device = device;
    }

    public static BTDevice create(BluetoothDevice device, Listener listener) {
        return new BTDevice(device, listener);
    }

    /**
     * Fires CONNECTED, then reads the socket on its own thread until the stream ends or fails,
     * and then closes, unless close() ended it: the next scan step connects a selected device anew.
     */
    public void open(final BluetoothSocket socket) {
        this.socket = socket;
        closed = false;
        fireState(StateInfo.CONNECTED);
        SleepAndWake.runInNewThread(() -> {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    LLog.d("Read from " + getAddress() + ": " + StringUtil.toHex(buffer, 0, n));
                }
            } catch (IOException e) {
                if (!closed) LLog.d("Reading " + getAddress() + " failed", e);
            }
            if (!closed) close();
        }, "BTDevice.open");
    }

    /**
     * Closes the socket and fires CLOSED. The listeners are kept so that CLOSED reaches them.
     */
    @Override
    public void close() {
        closed = true;
        closeSocket();
        fireState(StateInfo.CLOSED);
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            LLog.d("Could not close socket of " + getAddress(), e);
        }
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }
}
