/*
 * Wraps one Android BLE peripheral as a Device. It connects through BluetoothGatt and sends reads,
 * writes and subscription changes through one FIFO queue, which a background runner thread drains
 * one call at a time. The GATT callback discovers services, records the supported characteristics
 * and queues init writes, reads and notification or indication subscriptions for each one. Every
 * callback calls notifyAll on the BleDevice monitor, which wakes the runner so it can fire the
 * next call early. The runner takes work only while the state is STATE_CONNECTED and the
 * platform's mDeviceBusy flag, read by reflection, is not set. close queues unsubscribe calls,
 * closes the GATT client and then hands stopping the runner to a main-thread task.
 */
package com.pelbenix.sensez.bluetooth.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.pelbenix.sensez.bluetooth.ScannedBluetoothDevice;
import com.pelbenix.sensez.bluetooth.util.BTHelper;
import com.pelbenix.sensez.device.CommandType;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.Tuple;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("unused")
public class BleDevice extends Device {
    /**
     * Upper bound in milliseconds for the runner's wait after each loop pass when no callback
     * calls notifyAll first.
     */
    private static final long THREAD_TIMEOUT = 800;
    private static boolean DEBUG = true;
    /**
     * Used three ways: the minimum gap in milliseconds between runner passes, the pause before
     * retrying a refused read or write, and, times four (1000), the value passed to runInMain when
     * discovered services are processed.
     */
    private static long GATT_WAIT = 250;

    private final ScannedDevice scannedDevice;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Holds, per attribute, whether the last notification descriptor write was accepted.
     * NotificationCall skips the write when the entry already equals the requested state. The map
     * is cleared on disconnect, and close reads it to decide which attributes to unsubscribe.
     */
    private Map<GattAttribute, Boolean> notifications = new ConcurrentHashMap<>();
    /**
     * Same role as notifications, but for indication subscriptions written by IndicationCall.
     */
    private Map<GattAttribute, Boolean> indications = new ConcurrentHashMap<>();
    /**
     * Pending GATT operations, run in insertion order by the runner. Discovery, callbacks, close
     * and the public write methods add to it from their own threads.
     */
    private LinkedBlockingQueue<GattCall> queue = new LinkedBlockingQueue<>();
    /**
     * Last newState reported by onConnectionStateChange. It starts as CONNECTING, so the runner
     * takes nothing from the queue until the first connected callback.
     */
    private int state = BluetoothProfile.STATE_CONNECTING;
    /**
     * Cleared only by the task that close schedules. Once false it ends the runner loop and stops
     * discovery, read-after-write and the write methods from queuing more work.
     */
    private boolean mayRun = true;
    private Thread runner = null;

    //******************* Variables to be set when creating object
    private BluetoothGattCallback gattCallback;

    /**
     * Filled during service discovery with each allowed, supported attribute.
     * onCharacteristicWrite uses it to find a follow-up characteristic to read, and close uses it
     * to find characteristics to unsubscribe.
     */
    private Map<GattAttribute, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private boolean soapOnly = false;
    /**
     * Set during discovery when SMARTPULSE_COMM is present. While it is non-null, every
     * descriptor-write callback queues a fixed write to it.
     */
    private BluetoothGattCharacteristic smartPulseCharacteristic = null;

    private String success(boolean value) {
        if (value) return "successful";
        return "failed";
    }

    /**
     * Called on the runner thread with whether gatt.writeCharacteristic accepted the write, after
     * at most one retry. It does not report the peripheral's onCharacteristicWrite status.
     */
    public static interface WriteListener {
        void onWrite(boolean successful);
    }

    public int getState() {
        return state;
    }

    /**
     * One queued unit of work. fireGatt always runs on the runner thread, never on the caller's
     * thread.
     */
    abstract class GattCall {
        public abstract void fireGatt();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private enum BluetoothGattStatus {
        SUCCESS(BluetoothGatt.GATT_SUCCESS), FAILURE(BluetoothGatt
                .GATT_FAILURE),
        READ_NOT_PERMITTED(BluetoothGatt.GATT_READ_NOT_PERMITTED),
        WRITE_NOT_PERMITTED(BluetoothGatt.GATT_WRITE_NOT_PERMITTED),
        INSUFFICIENT_AUTHENTICATON(BluetoothGatt
                .GATT_INSUFFICIENT_AUTHENTICATION),
        REQUEST_NOT_SUPPORTED(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED),
        INSUFFICIENT_ENCRYPTION(BluetoothGatt
                .GATT_INSUFFICIENT_ENCRYPTION),
        INVALID_OFFSET(BluetoothGatt.GATT_INVALID_OFFSET),
        INVALID_ATTRIBUTE_LENGTH(BluetoothGatt
                .GATT_INVALID_ATTRIBUTE_LENGTH),
        CONNECTION_CONGESTED(BluetoothGatt.GATT_CONNECTION_CONGESTED), UNKNOWN_STATUS(-1);

        final int id;

        BluetoothGattStatus(int id) {
            this.id = id;
        }

        /**
         * Linear scan over all constants. A code with no match is logged and returned as
         * UNKNOWN_STATUS; a raw -1 matches UNKNOWN_STATUS directly and is not logged.
         */
        static BluetoothGattStatus fromId(int id) {
            for (BluetoothGattStatus status : values()) {
                if (status.id == id) return status;
            }
            LLog.d("Unknown status " + id);
            return UNKNOWN_STATUS;
        }
    }

    /**
     * Queued read. The result comes back through onCharacteristicRead.
     */
    private class CharacteristicReadCall extends GattCall {
        final BluetoothGattCharacteristic characteristic;

        CharacteristicReadCall(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public void fireGatt() {
            readCharacteristic(characteristic);
        }
    }

    /**
     * Queued single write. comment only labels the log line; listener is passed on to
     * writeCharacteristic.
     */
    private class CharacteristicWriteCall extends GattCall {
        final BluetoothGattCharacteristic characteristic;
        final byte[] bytes;
        final int writeType;
        final String comment;
        final WriteListener listener;

        CharacteristicWriteCall(BluetoothGattCharacteristic characteristic, byte
                [] bytes, int writeType, String comment, WriteListener listener) {
            this.characteristic = characteristic;
            this.bytes = bytes;
            this.comment = comment;
            this.writeType = writeType;
            this.listener = listener;
        }

        @Override
        public void fireGatt() {
            if (comment != null) {
                LLog.d("Firing write for " + comment + ": " + GattAttribute.fromCharacteristic(characteristic) + ": " +
                        StringUtil.toHexString(bytes));
            } else {
                LLog.d("Firing write: " + GattAttribute.fromCharacteristic(characteristic) + ": " +
                        StringUtil.toHexString(bytes));
            }
            writeCharacteristic(characteristic, bytes, writeType, listener);
        }
    }


    private static final boolean SPLIT_CMDS = false;

    /**
     * Sends a whole list of command frames inside one queue slot, so no other queued call can run
     * between frames. Each frame's text part is used only for logging.
     */
    private class CharacteristicWriteCall2 extends GattCall {
        final BluetoothGattCharacteristic characteristic;
        final List<Tuple<byte[], String>> cmds;
        final int writeType;
        final WriteListener listener;

        CharacteristicWriteCall2(BluetoothGattCharacteristic characteristic, List<Tuple<byte[], String>> cmds, int writeType, WriteListener listener) {
            this.characteristic = characteristic;
            this.cmds = cmds;
            this.writeType = writeType;
            this.listener = listener;
        }

        @Override
        public void fireGatt() {
            // i counts frames already sent. With three frames it equals cmds.size() only on the
            // third pass, so the first two writes get a null listener.
            int i = 0;
            for (Tuple<byte[], String> cmd: cmds) {
                if (cmd.t2() != null) {
                    LLog.d("Firing write for " + cmd.t2() + ": " + GattAttribute.fromCharacteristic(characteristic) + ": " +
                            StringUtil.toReadableString(cmd.t1()));
                } else {
                    LLog.d("Firing write: " + GattAttribute.fromCharacteristic(characteristic) + ": " +
                            StringUtil.toHex(cmd.t1()));
                }
                i++;
                // Only the last write of the list reports to the listener
                if (i == cmds.size()) {
                    writeCharacteristic(characteristic, cmd.t1(), writeType, listener);
                } else {
                    writeCharacteristic(characteristic, cmd.t1(), writeType, null);
                }
                // These writes skip the runner's wait between queue calls, so a fixed 50 ms pause
                // spaces them instead. An interrupt is only logged and the next frame is still
                // sent.
                try {
                    Thread.sleep(50);
                }catch(InterruptedException e) {
                    LLog.d("Interrupted");
                }
            }
        }
    }

    /**
     * Turns notifications for one characteristic on or off. This takes a local
     * setCharacteristicNotification call followed by a write of the client characteristic
     * configuration descriptor.
     */
    private class NotificationCall extends GattCall {
        final BluetoothGattCharacteristic characteristic;
        final boolean enable;
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        NotificationCall(BluetoothGattCharacteristic characteristic, boolean enable) {
            this.characteristic = characteristic;
            this.enable = enable;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void fireGatt() {
            GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);

            // On platforms below API 18 nothing is sent. The attribute lookup above still runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
            // If the local registration is refused, no descriptor is written and the notifications
            // map stays as it is.
            if
                    (gatt.setCharacteristicNotification(characteristic, enable)) {
                // enable or disable notification
                if (attr.hasDescriptor()) {
                    BluetoothGattDescriptor descriptor =
                            characteristic.getDescriptor(GattAttribute
                                    .CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid());
                    if (descriptor != null) {
                        Boolean done = notifications.get(attr);
                        // A null entry means no write has been tried since the last disconnect or
                        // start. For example, enable=true with an entry of true skips the write.
                        // The stored value is writeDescriptor's return, not the requested state.
                        if (done == null || done != enable) {
                            if (enable) {
                                descriptor.setValue(BluetoothGattDescriptor
                                        .ENABLE_NOTIFICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor
                                        .DISABLE_NOTIFICATION_VALUE);
                            }
                            boolean result = gatt.writeDescriptor(descriptor);
                            notifications.put(attr, result);
                        }
                    } else {
                        LLog.e("Descriptor == null");
                    }
                }
            }
        }
    }

    /**
     * Same flow as NotificationCall, but it writes ENABLE_INDICATION_VALUE when enabling and
     * tracks results in the indications map. A missing descriptor is passed over silently.
     */
    private class IndicationCall extends GattCall {
        final BluetoothGattCharacteristic characteristic;
        final boolean enable;
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        IndicationCall(BluetoothGattCharacteristic characteristic, boolean enable) {
            this.characteristic = characteristic;
            this.enable = enable;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void fireGatt() {
            GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
            if
                    (gatt.setCharacteristicNotification(characteristic, enable)) {
                // enable or disable indication
                if (attr.hasDescriptor()) {
                    BluetoothGattDescriptor descriptor =
                            characteristic.getDescriptor(GattAttribute
                                    .CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid());
                    if (descriptor != null) {
                        Boolean done = indications.get(attr);
                        if (done == null || done != enable) {
                            if (enable) {
                                descriptor.setValue(BluetoothGattDescriptor
                                        .ENABLE_INDICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor
                                        .DISABLE_NOTIFICATION_VALUE);
                            }
                            boolean result = gatt.writeDescriptor(descriptor);
                            indications.put(attr, result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Normal mode with no single command: discovery sets up every supported attribute.
     */
    public BleDevice(ScannedBluetoothDevice scannedDevice, BluetoothDevice device) {
        this(scannedDevice, device, null, false);
    }

    /**
     * Stores the command settings, builds the GATT callback, starts the runner and connects, in
     * that order. connectGatt needs the callback to exist already. Below API 18 it returns after
     * storing the fields, so there is no callback, no runner and no connection.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BleDevice(final ScannedBluetoothDevice scannedDevice, final BluetoothDevice device, final Tuple<GattAttribute,
            byte[]> command, boolean singleCall) {
        super(scannedDevice);
        this.scannedDevice = scannedDevice;
        // When singleCall is true, command must be non-null, because discovery then reads
        // command.t1(). In that mode discovery queues only this one write.
        this.command = command;
        this.singleCall = singleCall;

        this.device = device;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        // Implements callback methods for GATT events that the app cares about.  For
        // example,connection change and services discovered.
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // State is stored before the switch, so the runner sees STATE_CONNECTED before
                // discovery finishes.
                state = newState;
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Discovery is started only on a successful connect, but CONNECTED is
                        // reported to listeners whatever the status is.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            gatt.discoverServices();
                        }
                        fireState(StateInfo.CONNECTED);
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        LLog.i(BTHelper.getName(gatt.getDevice()) + " Disconnecting from GATT server.");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        LLog.i(BTHelper.getName(gatt.getDevice()) + " Disconnected from GATT server.");
                        // Clearing both maps makes the next NotificationCall or IndicationCall
                        // after a reconnect write its descriptor again instead of skipping it as
                        // done.
                        notifications.clear();
                        indications.clear();
                        fireState(StateInfo.DISCONNECTED);
                        break;
                    default:
                        LLog.i("New state: " + newState);
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                LLog.d("Services discovered: " + BTHelper.getName(gatt.getDevice()) + " with status " +
                        BluetoothGattStatus.fromId(status) + "(" + status + ")");

                // On a failed discovery the status is only logged and nothing is queued.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A fixed address prefix only sets soapOnly; the rest of discovery runs the
                    // same way.
                    if (gatt.getDevice().getAddress().startsWith( "B0:B4:48")) {
                        LLog.d("TI device found: " + gatt.getDevice().getAddress());
                        soapOnly = true;
                    }

                    // Walking the services and filling the queue runs as a main-thread task via
                    // SleepAndWake.runInMain, with GATT_WAIT * 4 (1000) as its timing argument.
                    SleepAndWake.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            for (BluetoothGattService gattService : gatt.getServices()) {
                                UUID serviceUuid = gattService.getUuid();
                                GattAttribute service = GattAttribute.fromUUID(serviceUuid);
                                if (service == GattAttribute.UNKNOWN) {
                                    LLog.d("Found unknown gatt service: " + serviceUuid);
                                    continue;
                                }
                                if (!service.isSupported()) {
                                    LLog.d("Skipping not supported service: " + service);
                                    continue;
                                }
                                // A service whose allowed check rejects this device's name is
                                // skipped whole, and every service is skipped once close has
                                // cleared mayRun.
                                if (!mayRun || !service.allowed(getName())) continue;
                                List<BluetoothGattCharacteristic> gattCharacteristics =
                                        gattService.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                                    GattAttribute attribute = GattAttribute.fromCharacteristic
                                            (characteristic);
                                    if (attribute == GattAttribute.UNKNOWN) {
                                        LLog.d("Found unknown gatt attribute: " + characteristic
                                                .getUuid());
                                        continue;
                                    }
                                    if (!attribute.isSupported()) {
                                        LLog.d("Skipping not supported gatt attribute: " +
                                                attribute);
                                        continue;
                                    }
                                    // Single-call mode queues only the write of command's bytes to
                                    // the matching attribute. It records no characteristics and
                                    // queues no reads or subscriptions.
                                    if (singleCall) {
                                        if (attribute == command.t1()) {
                                            queue.add(new CharacteristicWriteCall(characteristic,
                                                    command.t2(), attribute.getWriteType(), "Single"
                                                    + " command", null));
                                        }
                                        continue;
                                    }
                                    // Work for one characteristic goes into the FIFO queue in this
                                    // order: init writes, then read, then notification, then
                                    // indication. The peripheral receives them in that order.
                                    if (attribute.allowed(getName())) {
                                        characteristics.put(attribute, characteristic);

                                        int properties = characteristic.getProperties();
                                        if (attribute.needsInit()) {
                                            LLog.d("Checking inits for " + attribute);
                                            // Init commands are queued when the attribute always
                                            // needs them or the scanned device has one of its
                                            // referenced data types in view. They also need the
                                            // characteristic to support writes.
                                            if (attribute.initAlways() || scannedDevice
                                                    .isDataTypeInView(attribute
                                                            .getReferencedDataTypes())) {
                                                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) !=
                                                        0) {
                                                    LLog.d("Adding inits for "
                                                            + attribute + " to queue");
                                                    List<Tuple<byte[], String>> inits = attribute
                                                            .commands(CommandType.INIT);
                                                    // A null init list queues nothing. Each init frame
                                                    // becomes its own queue call, so the runner's pacing
                                                    // applies between frames.
                                                    if (inits != null) {
                                                        for (Tuple<byte[], String> init : inits) {
                                                            queue.add(new CharacteristicWriteCall
                                                                    (characteristic, init.t1(),
                                                                            attribute
                                                                                    .getWriteType()
                                                                            , init.t2(), null));
                                                        }
                                                    }
                                                } else {
                                                    LLog.e("Property read not found!!!!!!!!!!!");
                                                }
                                            }
                                        }
                                        // Each of read, notify and indicate first fires a Data
                                        // built from the attribute's data types and then queues
                                        // the operation. A characteristic that supports both
                                        // notify and indicate gets both calls.
                                        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0
                                                && attribute.mayRead()) {
                                            fireData(Data.fromDataTypes(attribute.getDataTypes()));
                                            queue.add(new CharacteristicReadCall(characteristic));
                                        }
                                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                            fireData(Data.fromDataTypes(attribute.getDataTypes()));
                                            queue.add(new NotificationCall(characteristic, true));
                                        }
                                        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                            fireData(Data.fromDataTypes(attribute.getDataTypes()));
                                            queue.add(new IndicationCall(characteristic, true));
                                        }
                                        if (attribute == GattAttribute.SMARTPULSE_COMM) {
                                            smartPulseCharacteristic = characteristic;
                                        }
                                    }
                                }
                            }
                            // Wakes the runner if it is waiting on the monitor, so it can start on
                            // the newly queued calls.
                            synchronized (BleDevice.this) {
                                BleDevice.this.notifyAll();
                            }
                        }
                    }, GATT_WAIT * 4, "BleDevice.onServicesDiscovered");

                } else {
                    LLog.d("Received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic, int status) {
                // A successful read of the attribute named in command reports fireCommandDone. The
                // last argument is whether the read-back bytes equal the written ones; for
                // example, writing {1,2} and reading {1,2} gives true. Every successful read is
                // then parsed and published.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);
                    Tuple<GattAttribute, byte[]> command = BleDevice.this.command;
                    if (command != null && attr == command.t1()) {
                        fireCommandDone(attr.toString(), characteristic.getValue(),
                                Arrays.equals(command.t2(), characteristic.getValue()));
                    }
                    fire(gatt, GattAction.ACTION_DATA_AVAILABLE, characteristic);
                } else {
                    LLog.d("Characteristic received status: " + BluetoothGattStatus.fromId
                            (status) + "(" + status + ") for " + GattAttribute
                            .fromCharacteristic(characteristic));
                }
                // Reached whatever the status is, so a failed read still wakes the runner instead
                // of leaving it to wait out THREAD_TIMEOUT.
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic, int status) {
                GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);
                LLog.i("Characteristic written: " + attr + " / Notified");
                // The status is not checked here. For attributes that need it, a read of the same
                // characteristic is queued. A second read is also queued when the attribute names
                // a follow-up characteristic that discovery has recorded.
                if (mayRun &&  attr.needsReadAfterWrite()) {
                    queue.add(new CharacteristicReadCall(characteristic));
                    if (attr.characteristicToReadAfter() != null &&
                        characteristics.get(attr.characteristicToReadAfter()) != null) {
                        queue.add(new CharacteristicReadCall(characteristics.get(attr
                                .characteristicToReadAfter())));
                    }
                }
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }

                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic) {
                // Notification and indication values arrive here and go through the same
                // parse-and-publish path as reads.
                fire(gatt, GattAction.ACTION_DATA_AVAILABLE, characteristic);
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                         int status) {
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status) {
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }

                // This runs after any descriptor write, including disables and those for other
                // characteristics. Each one queues another fixed three-byte write to the
                // remembered characteristic.
                if (smartPulseCharacteristic != null) {
                    queue.add(new CharacteristicWriteCall(smartPulseCharacteristic, new byte[]{
                                    (byte) 0xdd, (byte) 0x01, (byte) 0x00},
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, "After write descriptor", null));
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                LLog.i("Mtu changed. / Notified");
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                LLog.i("Read remote Rssi: " + rssi + " / Notified");
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                LLog.i("Reliable write completed. / Notified");
                synchronized (BleDevice.this) {
                    BleDevice.this.notifyAll();
                }
            }
        };

        // Loop: when connected and the device is not busy, it takes one call and fires it; then it
        // waits on the monitor. queue.take() blocks while the queue is empty, so an idle connected
        // runner is parked until work arrives or it is interrupted.
        runner = new Thread(new Runnable() {
            @Override
            public void run() {
                while (Globals.runMode.isRun() && mayRun) {
                    try {
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            // A null result, when the field is unavailable or unreadable, counts
                            // as not busy. While busy, the call stays in the queue and the runner
                            // only waits.
                            Boolean busy = getDeviceBusy();
                            if (busy == null || !busy) queue.take().fireGatt();
                        }
                        synchronized (BleDevice.this) {
                            // The wait ends on notifyAll or after 800 ms. Any pass shorter than
                            // GATT_WAIT is padded: notified after 100 ms, the runner sleeps
                            // another 150 ms.
                            long waitStart = System.currentTimeMillis();
                            BleDevice.this.wait(THREAD_TIMEOUT);
                            long waited = System.currentTimeMillis() - waitStart;
                            if (waited < GATT_WAIT) Thread.sleep(GATT_WAIT - waited);
                        }
                    } catch (InterruptedException e) {
                        LLog.d("Runner interrupted");
                    }
                }
            }
        });
        runner.setName("Runner " + runner.getId());
        runner.start();
        connect();
    }

    /**
     * Closes any previous client before connecting again, so only one BluetoothGatt is held.
     * autoConnect is false. Without an app context it returns and keeps the old, closed client.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (gatt != null) {
            gatt.close();
        }
        Context appContext = Globals.getAppContext();
        if (appContext == null)
            return;

        gatt = device.connectGatt(appContext, false,
                gattCallback);

        // Looks up the private mDeviceBusy field of BluetoothGatt on every connect. If the field
        // is missing, it stays null and the runner never treats the device as busy.
        try {
            deviceBusyField = BluetoothGatt.class.getDeclaredField("mDeviceBusy");
            deviceBusyField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            LLog.e("Could not access mDeviceBusy field of BluetoothGatt", e);
        }

    }

    /**
     * Reuses the existing client. It returns false when connect has not created one yet or the API
     * level is too low.
     */
    public boolean reconnect() {
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LLog.d("Called reconnect for " + getName());
            return gatt.connect();
        }
        return false;
    }

    private Field deviceBusyField = null;

    /**
     * Returns null for an unset client, an unset field or a non-Boolean value; the runner treats
     * all three as not busy.
     */
    private Boolean getDeviceBusy() {
        if (gatt == null) return null;
        if (deviceBusyField == null) return null;
        try {
            Object obj = deviceBusyField.get(gatt);
            if (!(obj instanceof Boolean)) return null;
            return (Boolean) obj;
        } catch (IllegalAccessException e) {
            LLog.e("Could not access mDeviceBusy field of BluetoothGatt", e);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Tuple<UUID, String> getServiceInfo(BluetoothGattService
                                                              gattService) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return new Tuple<>(new UUID(0, 0), null);
        UUID serviceUuid = gattService.getUuid();
        return new Tuple<>(serviceUuid,
                GattAttribute.stringFromUUID(serviceUuid));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Tuple<UUID, String> getServiceInfo(BluetoothGattCharacteristic
                                                              characteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return new Tuple<>(new UUID(0, 0), null);
        return getServiceInfo(characteristic.getService());
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void close() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        // Disconnect notifications
        for (GattAttribute attr : notifications.keySet()) {
            // Map values are always non-null because only primitive booleans are stored, so
            // unboxing here cannot fail.
            if (notifications.get(attr)) {
                notifications.put(attr, false);
                BluetoothGattCharacteristic characteristic;
                if ((characteristic = characteristics.get(attr)) != null) {
                    queue.add(new NotificationCall(characteristic, false));
                }
            }
        }
        for (GattAttribute attr : indications.keySet()) {
            if (indications.get(attr)) {
                indications.put(attr, false);
                BluetoothGattCharacteristic characteristic;
                if ((characteristic = characteristics.get(attr)) != null) {
                    queue.add(new IndicationCall(characteristic, false));
                }
            }
        }
        gatt.close();
        fireState(StateInfo.CLOSED);
        SleepAndWake.runInMain(new Runnable() {
            @Override
            public void run() {
                // Clearing mayRun ends the loop. The queue is cleared so nothing left over is
                // fired, and the interrupt frees the runner from take() or wait().
                mayRun = false; // This should make the runner stop.
                queue.clear();
                runner.interrupt();
            }
        }, 1000, "BleDevice.close");
    }

    /**
     * Keeps the client, so reconnect can use it again; the result arrives through
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            gatt.disconnect();
        }
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String getName(BluetoothGatt gatt) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return "unknown";
        return BTHelper.getName(gatt.getDevice());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getName() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return "unknown";
        return BTHelper.getName(gatt.getDevice());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);
        if (!gatt.readCharacteristic(characteristic)) {
            LLog.d("Could not read characteristic " + attr + " for " + getName(gatt) + ", " +
                    "service " + getServiceInfo(characteristic).t2());
            try {
                Thread.sleep(GATT_WAIT);
                if (!gatt.readCharacteristic(characteristic)) {
                    LLog.d("Could still not read characteristic " + attr + " for " + getName(gatt) + ", " +
                            "service " + getServiceInfo(characteristic).t2());
                    return;
                }
            } catch (InterruptedException e) {
                LLog.d("Interrupted");
            }
        }

        // Single-call mode never adds subscriptions.
        if (singleCall) return;

        if (mayRun) {
            Boolean done = notifications.get(attr);
            if ((done == null || !done) && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 & attr.maySetNotification()) {
                queue.add(new NotificationCall(characteristic, true));
            }
        }
    }

    /**
     * Convenience overload that always uses WRITE_TYPE_DEFAULT.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte
            [] bytes, WriteListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        writeCharacteristic(characteristic, bytes,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, listener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte
            [] bytes, int writeType, WriteListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);
        characteristic.setValue(bytes);
        characteristic.setWriteType(writeType);

        if (!gatt.writeCharacteristic(characteristic)) {
            LLog.d("Could not write characteristic " + attr + " for " + getName(gatt) + ", " +
                    "service " + getServiceInfo(characteristic).t2());
            try {
                Thread.sleep(GATT_WAIT);
                if (gatt.writeCharacteristic(characteristic)) {
                    if (listener != null) listener.onWrite(true);
                } else {
                    if (listener != null) listener.onWrite(false);
                    LLog.d("Could still not write characteristic " + attr + " for " + getName(gatt) + ", " +
                            "service " + getServiceInfo(characteristic).t2());
                }
            } catch (InterruptedException e) {
                if (listener != null) listener.onWrite(false);
            }
        } else {
            if (listener != null) listener.onWrite(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void fire(BluetoothGatt gatt, GattAction action, BluetoothGattCharacteristic
            characteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        GattAttribute attr = GattAttribute.fromUUID(characteristic.getUuid());
        fireData(attr.parseCharacteristic(gatt, characteristic), false);
    }

    /**
     * Last byte-array command target and bytes. The constructor or the byte-array write sets it,
     * and onCharacteristicRead uses it to detect a command's read-back.
     */
    private Tuple<GattAttribute, byte[]> command;

    public boolean write(GattAttribute gattAttribute, WriteListener listener, String comment, byte[]
            values) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        command = new Tuple<>(gattAttribute, values);
        for (BluetoothGattService gattService : gatt.getServices()) {
            UUID serviceUuid = gattService.getUuid();
            GattAttribute service = GattAttribute.fromUUID(serviceUuid);
            LLog.d("Service = " + GattAttribute.stringFromUUID(serviceUuid));

            if (!mayRun || !service.allowed(getName())) continue;

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic
                    (gattAttribute.getUuid());
            if (characteristic != null) {
                LLog.d("Command added for " + gattAttribute);
                queue.add(new CharacteristicWriteCall(characteristic, values,
                        gattAttribute.getWriteType(), comment, listener));
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the byte-array overload, this does not set command and does not check
     * service.allowed. The int values are turned into bytes by the attribute's convertValues.
     */
    public boolean write(GattAttribute gattAttribute, WriteListener listener, String comment, int... values) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;

        for (BluetoothGattService gattService : gatt.getServices()) {
            LLog.d("Service = " + GattAttribute.stringFromUUID(gattService
                    .getUuid()));

            if (!mayRun) continue;

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic
                    (gattAttribute.getUuid());
            if (characteristic != null) {
                LLog.d("Write added for " + gattAttribute + " " + StringUtil.toHex(values));
                queue.add(new CharacteristicWriteCall(characteristic, gattAttribute.convertValues
                        (values), gattAttribute.getWriteType(), comment, listener));
                return true;
            }
        }
        return false;
    }


    /**
     * Queues the attribute's whole frame list for this command type as one
     * CharacteristicWriteCall2. It returns false if no service has the characteristic or the
     * attribute defines no commands for this type.
     */
    public boolean writeCommand(GattAttribute gattAttribute, CommandType commandType, WriteListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;

        for (BluetoothGattService gattService : gatt.getServices()) {
            if (!mayRun) continue;

            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(gattAttribute.getUuid());
            List<Tuple<byte[], String>> cmds = gattAttribute.commands(commandType);
            if (characteristic != null && cmds != null) {
                queue.add(new CharacteristicWriteCall2(characteristic, cmds,
                        gattAttribute.getWriteType(), listener));
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the service search and queues directly on the given characteristic. It returns false
     * for null or after close, and true only means the write is queued.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, WriteListener listener, String
            comment, int... values) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
        if (!mayRun || characteristic == null) return false;
        GattAttribute attr = GattAttribute.fromCharacteristic(characteristic);

        LLog.d("Write added for " + attr + " " + StringUtil.toHex(values));
        queue.add(new CharacteristicWriteCall(characteristic, attr.convertValues(values),
                attr.getWriteType(), comment, listener));
        return true;
    }
}
