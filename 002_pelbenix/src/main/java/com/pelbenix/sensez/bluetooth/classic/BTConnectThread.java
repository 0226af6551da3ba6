package com.pelbenix.sensez.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelbenix.util.logging.LLog;

import java.io.IOException;

/**
 * Connects an RFCOMM socket to a device's serial port (BTGlobals.BS_UUID), trying the secure
 * socket first and then the insecure one, and reports the result to its listener. After close()
 * nothing is reported.
 */
public class BTConnectThread extends Thread {

    public enum ConnectResult {
        CONNECTED, FAILED
    }

    public interface Listener {
        /**
         * socket is the connected socket, null unless CONNECTED.
         */
        void onBluetoothConnected(ConnectResult connectResult, BluetoothDevice bluetoothDevice, BluetoothSocket socket);
    }

    private final Listener listener;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private volatile BluetoothSocket socket = null;
    private volatile boolean closed = false;

    public BTConnectThread(Listener listener, BluetoothAdapter adapter, BluetoothDevice device) {
        super("BTConnectThread " + device.getAddress());
        this.listener = listener;
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void run() {
        // Discovery slows a connection down, so it is stopped first.
        adapter.cancelDiscovery();
        for (BTSocketType socketType : BTSocketType.values()) {
            if (closed) return;
            try {
                socket = socketType == BTSocketType.SECURE
                        ? device.createRfcommSocketToServiceRecord(BTGlobals.BS_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(BTGlobals.BS_UUID);
                socket.connect();
                if (closed) {
                    closeSocket();
                    return;
                }
                listener.onBluetoothConnected(ConnectResult.CONNECTED, device, socket);
                return;
            } catch (IOException e) {
                LLog.d("Could not connect " + socketType + " socket to " + device.getAddress(), e);
                closeSocket();
            }
        }
        if (!closed) listener.onBluetoothConnected(ConnectResult.FAILED, device, null);
    }

    /**
     * Cancels the connection: closes the socket, which ends a connect() in progress.
     */
    public void close() {
        closed = true;
        closeSocket();
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            LLog.d("Could not close socket of " + device.getAddress(), e);
        }
    }
}
