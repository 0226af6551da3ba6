/*
 * Drives the app's device list through Robolectric's Bluetooth shadows. Before each test, the
 * adapter is enabled with two bonded devices, the BlueMan singleton is cleared and MainActivity is
 * started, so every test sees a fresh list. The BLE tests build GATT services with characteristic
 * and serve, which each device made by device() hands to its shadow GATT when the app connects.
 * Scan results are pushed with advertise, and the shown rows are read back through details. The
 * app works its links on other threads, so await alternates looper time and real sleeps until a
 * condition holds.
 */
package com.pelbenix.sensez.bluetooth;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.activities.MainActivity;
import com.pelbenix.sensez.bluetooth.ble.GattAttribute;
import com.pelbenix.sensez.bluetooth.classic.BTGlobals;
import com.pelbenix.sensez.config.SoapConfig;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.sensez.preferences.PreferenceKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Bluetooth LE and classic, with Robolectric's Bluetooth shadows playing the radio. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSensorsTest {
    /**
     * BLE is advertised and picked in the GATT tests. HEADSET and PHONE are bonded in start, with
     * the audio/video and phone classes; only HEADSET is expected in the list.
     */
    private static final String BLE = "C0:00:00:00:00:01", HEADSET = "C0:00:00:00:00:02", PHONE = "C0:00:00:00:00:03";
    /**
     * Prefix of every advertisement record sent here; advertise(BLE, FLAGS) alone gives a record
     * with nothing after it.
     */
    private static final String FLAGS = "020106";
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private ListView list;
    /** The services every GATT server of the test offers. */
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * Each device made by device(), keyed by address, so advertise reuses a bonded or earlier
     * device instead of shadowing a second one, and tests can fetch it again.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();

    @Before
    public void start() throws Exception {
        // Granted before the activity is built, so they already hold when MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Built through device(), so the bonded devices also get the GATT interceptor and are
        // stored in devices.
        shadowOf(adapter).setBondedDevices(Set.of(device(HEADSET, BluetoothClass.Device.Major.AUDIO_VIDEO),
                device(PHONE, BluetoothClass.Device.Major.PHONE)));
        // Cleared before the activity is built, so the BlueMan it creates is bound to this test's
        // adapter.
        dropBlueMan();
        // Stored before setup, so the activity sees it from its first step.
        PreferenceKey.EXPLAIN_PARAMS.set(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        list = controller.get().findViewById(R.id.deviceList);
    }

    @After
    public void stop() throws Exception {
        // Runs the lifecycle down in the real order; destroy comes last.
        controller.pause().stop().destroy();
        // lets the closed BleDevices stop their runners
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        dropBlueMan();
    }

    /** BlueMan is a singleton: the next one takes the next test's adapter. */
    private static void dropBlueMan() throws Exception {
        // Reflection reaches the private static field; set with a null target because the field is
        // static.
        Field instance = BlueMan.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private BluetoothDevice device(String address, int majorClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        // The interceptor runs when the app opens a GATT connection, and it reads services at that
        // moment. Services served after the device exists, as for the bonded devices made in
        // start, still count. Each characteristic is allowed to notify so the app can subscribe.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadowOf(gatt).allowCharacteristicNotification(c);
            }
        });
        devices.put(address, device);
        return device;
    }

    /** The scan reports an advertisement of the device (hex scan record). */
    private BluetoothDevice advertise(String address, String record) {
        // Unknown addresses get a fresh uncategorized device, which is stored in devices like the
        // others.
        BluetoothDevice device = devices.containsKey(address) ? devices.get(address) : device(address, BluetoothClass.Device.Major.UNCATEGORIZED);
        // The hex record is parsed to bytes and then to a ScanRecord; the RSSI is fixed at -60,
        // and the timestamp is the current elapsed realtime.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(HexFormat.of().parseHex(record)), -60, SystemClock.elapsedRealtimeNanos());
        // The result reaches only callbacks registered with the shadow scanner; with no scan
        // running, it is dropped.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    private static BluetoothGattCharacteristic characteristic(GattAttribute attribute, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(attribute.getUuid(), properties, 0);
        // Only notifying characteristics get the client characteristic configuration descriptor,
        // the one written to turn notifications on.
        if ((properties & PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(GattAttribute.CLIENT_CHARACTERISTIC_CONFIGURATION.getUuid(), 0));
        }
        return c;
    }

    private void serve(GattAttribute attribute, BluetoothGattCharacteristic characteristic) {
        // One primary service per characteristic; the list is shared by every device, so each
        // test's GATT server offers all of them.
        BluetoothGattService service = new BluetoothGattService(attribute.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        services.add(service);
    }

    /** Runs the main looper while the GATT runner threads work, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds of 100 ms looper time plus 100 ms real sleep, about 15 s of wall clock.
        // The looper runs main-thread posts, and the sleep gives the background threads time to
        // work.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Checked once more after the loop, so a condition that never held fails here.
        assertTrue(condition.getAsBoolean());
    }

    private int position(String address) {
        // Idles first so adapter updates posted to the main looper reach the list. It returns -1
        // when no row has the address.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter listAdapter = list.getAdapter();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (((ScannedDevice) listAdapter.getItem(i)).getAddress().equals(address)) return i;
        }
        return -1;
    }

    private View row(String address) {
        // With a null convertView, the adapter builds a new row, so it shows the current data.
        return list.getAdapter().getView(position(address), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row's details, label to shown value, and its name under "". */
    private Map<String, String> details(String address) {
        View row = row(address);
        // The names and values are parallel texts split on newlines; the i-th name goes with the
        // i-th value, so both need one line per detail in the same order.
        String[] names = text(row, R.id.deviceDetailNames).split("\n");
        String[] values = text(row, R.id.deviceDetailValues).split("\n");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < names.length; i++) map.put(names[i], values[i]);
        // The name is stored under the key "", which is how radBeacon.get("") reads the shown
        // name.
        map.put("", text(row, R.id.deviceName));
        return map;
    }

    @Test
    public void advertisementsFillTheRows() {
        String uuid = "000102030405060708090A0B0C0D0E0F";
        // Seven advertisements at addresses ending 10 to 16, each FLAGS followed by one more
        // record; the asserts below check what each row shows.
        advertise("C0:00:00:00:00:10", FLAGS + "1AFF4C000215" + uuid + "34127856C5");
        advertise("C0:00:00:00:00:11", FLAGS + "1AFF18010215" + uuid + "01000200C5");
        advertise("C0:00:00:00:00:12", FLAGS + "0BFF0D00" + "000000000000" + "0500");
        advertise("C0:00:00:00:00:13", FLAGS + "0AF0" + "0580" + "50C3" + "0A14" + "FF6403");
        advertise("C0:00:00:00:00:14", FLAGS + "0AF0" + "6400" + "9CFF" + "0A14" + "FF6403");
        advertise("C0:00:00:00:00:15", FLAGS + "1BF1" + "280A000000E803000040" + "0C00020050C307000000" + "1080050080" + "08");
        advertise("C0:00:00:00:00:16", FLAGS + "11F2" + "0080" + "0000" + "6420" + "800C800C" + "D00700" + "CD8B01");

        Map<String, String> iBeacon = details("C0:00:00:00:00:10");
        assertEquals("Apple, Inc.", iBeacon.get("Manufacturer"));
        assertEquals(uuid, iBeacon.get("iBeacon UUID"));
        assertEquals("4660", iBeacon.get("iBeacon major"));
        assertEquals("22136", iBeacon.get("iBeacon minor"));
        Map<String, String> radBeacon = details("C0:00:00:00:00:11");
        assertEquals("Radbeacon", radBeacon.get(""));
        assertEquals("2", radBeacon.get("iBeacon minor"));
        Map<String, String> ti = details("C0:00:00:00:00:12");
        assertEquals("Texas Instruments Inc.", ti.get("Manufacturer"));
        assertEquals(List.of("1", "0", "1"), List.of(ti.get("Left key"), ti.get("Right key"), ti.get("Reed relay")));
        Map<String, String> scan = details("C0:00:00:00:00:13");
        assertEquals("5", scan.get("Strokes since refill (magnet)"));
        assertEquals("1.0000", scan.get("Used volume (magnet)"));
        assertEquals("25.50", scan.get("Rotation min (accelerometer)"));
        Map<String, String> rotation = details("C0:00:00:00:00:14");
        assertEquals(List.of("1.00", "-1.00"), List.of(rotation.get("Rotation speed"), rotation.get("Rotation speed offset")));
        Map<String, String> soap = details("C0:00:00:00:00:15");
        assertEquals("Fooom Foamtuning", soap.get("Manufacturer"));
        assertEquals("9.81", soap.get("Acceleration"));
        assertEquals("16000", soap.get("Time since refill"));
        assertEquals("500", soap.get("Time active"));
        assertEquals("1000", soap.get("Total strokes"));
        Map<String, String> mtag = details("C0:00:00:00:00:16");
        assertEquals("42.50", mtag.get("Temperature"));
        assertEquals("4.00", mtag.get("Light"));
        assertEquals("25.00", mtag.get("Object temperature"));
        assertEquals("20.00", mtag.get("Temperature 2"));
        assertEquals("101325", mtag.get("Air pressure"));
        assertEquals("1.2041", mtag.get("Air density"));
    }

    @Test
    public void selectedBleDeviceReadsItsBatteryReconnectsAndCloses() throws Exception {
        // A readable, notifying level characteristic holding 80; the row is expected to show it as
        // 0.80.
        BluetoothGattCharacteristic level = characteristic(GattAttribute.BATTERY_LEVEL, PROPERTY_READ | PROPERTY_NOTIFY);
        level.setValue(new byte[]{80});
        serve(GattAttribute.BATTERY_SERVICE, level);
        BluetoothDevice device = advertise(BLE, FLAGS);
        // The add button starts the connection; the shadow's GATT list has an entry only after the
        // app has called connectGatt.
        row(BLE).findViewById(R.id.addDevice).performClick();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The shadow reports the link as up, and the interceptor has already offered the battery
        // service.
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED);
        await(() -> "0.80".equals(details(BLE).get("Battery level")));
        assertEquals("CONNECTED", details(BLE).get("State"));

        // After the link drops, the row shows DISCONNECTED at once, but the device stays selected.
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_DISCONNECTED);
        assertEquals("DISCONNECTED", details(BLE).get("State"));
        // A new advertisement of the still-selected device brings it back on the same
        // BluetoothGatt object, as the isConnected check confirms.
        advertise(BLE, FLAGS);
        assertEquals("CONNECTED", details(BLE).get("State"));
        assertTrue(shadowOf(gatt).isConnected());

        // Removing the device closes its GATT object and marks the row CLOSED.
        row(BLE).findViewById(R.id.removeDevice).performClick();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("CLOSED", details(BLE).get("State"));
    }

    @Test
    public void soapCommandIsConfirmedAndSmartPulseKeptAlive() throws Exception {
        // Config can be read and written but does not notify; comm can be written and notifies, so
        // only comm and the battery level get the descriptor.
        BluetoothGattCharacteristic config = characteristic(GattAttribute.SOAP_CONFIG, PROPERTY_READ | PROPERTY_WRITE);
        BluetoothGattCharacteristic comm = characteristic(GattAttribute.SMARTPULSE_COMM, PROPERTY_WRITE | PROPERTY_NOTIFY);
        serve(GattAttribute.SOAP_SERVICE, config);
        serve(GattAttribute.SMARTPULSE_SERVICE, comm);
        // The shadow answers a descriptor write at once, while the app still looks for
        // SMARTPULSE_COMM; a second notifying characteristic gives a later descriptor write.
        serve(GattAttribute.BATTERY_SERVICE, characteristic(GattAttribute.BATTERY_LEVEL, PROPERTY_READ | PROPERTY_NOTIFY));
        BluetoothDevice device = advertise(BLE, FLAGS);
        row(BLE).findViewById(R.id.addDevice).performClick();
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED);
        // Waits for the app's first write to comm, then checks the three bytes it sent.
        await(() -> comm.getValue() != null);
        assertArrayEquals(new byte[]{(byte) 0xDD, 0x01, 0x00}, comm.getValue());

        // A one-element array, because the lambda can only capture effectively final locals.
        boolean[] written = {false};
        // The list item is cast to reach sendCommand, using the row's current position.
        ScannedBluetoothDevice sd = (ScannedBluetoothDevice) list.getAdapter().getItem(position(BLE));
        sd.sendCommand("SOAP_CONFIG", new byte[]{SoapConfig.CALIBRATE_COMMAND}, ok -> written[0] = ok);
        // Waits until config holds a value whose first byte is 0; by then the callback must have
        // reported success and the toast must be up.
        await(() -> config.getValue() != null && config.getValue()[0] == 0);
        assertTrue(written[0]);
        assertEquals("Calibration is running", ShadowToast.getTextOfLatestToast());
    }

    /** Without a link the command gets one of its own, closed when done. */
    @Test
    public void commandToAnUnconnectedDeviceConnectsForItAndCloses() throws Exception {
        // Only the SOAP service is served, and the device is never added, so no link exists before
        // the command.
        BluetoothGattCharacteristic config = characteristic(GattAttribute.SOAP_CONFIG, PROPERTY_READ | PROPERTY_WRITE);
        serve(GattAttribute.SOAP_SERVICE, config);
        BluetoothDevice device = advertise(BLE, FLAGS);
        ScannedBluetoothDevice sd = (ScannedBluetoothDevice) list.getAdapter().getItem(position(BLE));
        // A null callback: nothing is reported back for this command.
        sd.sendCommand("SOAP_CONFIG", new byte[]{SoapConfig.NEW_REFILL_COMMAND}, null);
        // The connection comes up only after the command was queued, which is the link the command
        // opened.
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED);
        // CLOSED shows that the command's own link was closed once the write was done.
        await(() -> "CLOSED".equals(details(BLE).get("State")));
        assertArrayEquals(new byte[]{0}, config.getValue());
        // Unlike calibration, this command shows no toast.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void selectedBondedDeviceConnectsOverRfcomm() throws Exception {
        // PHONE is bonded but absent from the list; HEADSET is listed with its class name.
        assertEquals(-1, position(PHONE));
        assertEquals("AUDIO_VIDEO", details(HEADSET).get("Device class"));
        row(HEADSET).findViewById(R.id.addDevice).performClick();
        await(() -> "CONNECTED".equals(details(HEADSET).get("State")));
        // The shadow gives out its one socket, so this is the socket the app connected.
        BluetoothSocket socket = devices.get(HEADSET).createRfcommSocketToServiceRecord(BTGlobals.BS_UUID);
        assertTrue(socket.isConnected());

        // The stream ends: the link closes, and a later BT scan step connects the still selected device again.
        shadowOf(socket).getInputStreamFeeder().close();
        // Closing the input feeder ends the stream, and the row moves to CLOSED.
        await(() -> "CLOSED".equals(details(HEADSET).get("State")));
        assertFalse(socket.isConnected());
        ShadowBluetoothDevice.reset(); // the shadow hands out one socket, now closed: the device takes a new link on a new one
        await(() -> "CONNECTED".equals(details(HEADSET).get("State")));
        // After the reset, a new socket is created, and the app has connected it.
        assertTrue(devices.get(HEADSET).createRfcommSocketToServiceRecord(BTGlobals.BS_UUID).isConnected());
    }
}
