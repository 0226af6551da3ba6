/*
 * Pins down rules of the util classes that the tests rely on. Data is checked for how it merges
 * per-address values and how mergeCheckEqual answers whether an update changed anything. Numbers
 * is checked for low-byte-first fields and lenient numeric text. SleepAndWake and Watchdog are run
 * on the paused main looper to show how a stopped run, a delayed run and periodic ticks interleave
 * in time. StringUtil and TimeUtil are checked for name casing and UTC parsing and formatting.
 */
package com.pelbenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.util.Numbers;
import com.pelbenix.util.util.SleepAndWake;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.TimeUtil;
import com.pelbenix.util.util.Watchdog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void dataMergeAndNoChangeAnswer() {
        // An empty Data and one built from no types both report no data, while naming types
        // without values is already enough for hasData.
        assertFalse(new Data().hasData());
        assertFalse(Data.fromDataTypes().hasData());
        Data announced = Data.fromDataTypes(DataType.HEART_RATE, DataType.CADENCE);
        assertTrue(announced.hasData());

        Data device = new Data(100).add("A", DataType.HEART_RATE, 60);
        Data update = new Data(200).add("A", DataType.CADENCE, 80.5).add("B", DataType.HEART_RATE, 70);
        // After the merge the time is the update's 200, address A keeps heart rate 60 and gains
        // cadence 80.5, and address B arrives with heart rate 70.
        device.merge(update);
        assertEquals(200, device.getTime());
        assertEquals(60, device.getInt("A", DataType.HEART_RATE));
        assertEquals(80.5, device.getDouble("A", DataType.CADENCE), 0);
        // A null address reads the most recently updated address holding the type.
        assertEquals(70, device.getDouble(null, DataType.HEART_RATE), 0);
        assertTrue(Double.isNaN(device.getDouble(null, DataType.POWER)));

        // With false as the second argument, an update whose value already matches answers true;
        // passing true, or a changed value such as 71, answers false.
        assertTrue(device.mergeCheckEqual(new Data(50).add("B", DataType.HEART_RATE, 70), false));
        assertFalse(device.mergeCheckEqual(new Data(50).add("B", DataType.HEART_RATE, 70), true));
        assertFalse(device.mergeCheckEqual(new Data(50).add("B", DataType.HEART_RATE, 71), false));
        // The same call answers false and then true, so the first call changed the stored state;
        // afterwards only CADENCE and HEART_RATE are held.
        assertFalse(device.mergeCheckEqual(announced, false));
        assertTrue(device.mergeCheckEqual(announced, false));
        assertEquals(EnumSet.of(DataType.CADENCE, DataType.HEART_RATE), device.getDataTypes());
    }

    @Test
    public void numbersDecodeLittleEndianFieldsAndParseNmeaText() {
        byte[] b = {0x05, (byte) 0x80, 0x64, 0x20, (byte) 0xFE, (byte) 0xFF, 0x05, 0x00, (byte) 0x80};
        // Read low byte first, the bytes 05 80 give 0x8005, and masking off the top bit leaves 5.
        assertEquals(5, Numbers.getUInt16(b, 0) & 0x7FFF);
        assertEquals(0x8005, Numbers.getUInt16(b, 0));
        assertEquals(0x2064, Numbers.getUInt16(b, 2));
        // FE FF is 0xFFFE, which is -2 as a signed 16-bit value; the lone byte FF is -1 signed and
        // 255 unsigned.
        assertEquals(-2, Numbers.getSInt16(b, 4));
        assertEquals(-1, Numbers.getByte(b, 5));
        assertEquals(255, Numbers.getUInt8(b, 5));
        // The bytes 05 00 80, low byte first, give 0x800005.
        assertEquals(0x800005, Numbers.getUInt24(b, 6));
        // GpsDevice reads "4807.038" as 48 degrees and 07.038 minutes.
        assertEquals(48.1173, Numbers.parseInt("4807.038".substring(0, 2)) + Numbers.parseDouble("07.038") / 60.0, 1e-4);
        // parseInt trims surrounding spaces, and empty text or a letter gives 0 rather than an
        // exception.
        assertEquals(8, Numbers.parseInt(" 08 "));
        assertEquals(0, Numbers.parseInt(""));
        assertEquals(0.0, Numbers.parseDouble("N"), 0);
    }

    @Test
    public void mainThreadRunsCanBeStoppedAndWatchdogTicksUntilRemoved() {
        List<String> calls = new ArrayList<>();
        // Both runs are queued 500 ms ahead on the main looper; stopping the first before the
        // looper advances leaves only "ran" recorded.
        SleepAndWake.Stopper stopper = SleepAndWake.runInMain(() -> calls.add("stopped"), 500, "a");
        SleepAndWake.runInMain(() -> calls.add("ran"), 500, "b");
        stopper.stop();
        Watchdog.Watchable watchable = new Watchdog.Watchable() {
            public void onWatchdogTimer(long count) { calls.add("tick " + count); }
            public void onWatchdogClose() { calls.add("close"); }
        };
        // With a 200 ms period, idling 650 ms fires ticks at 200, 400 and 600 ms, and "ran" at 500
        // ms falls between ticks 2 and 3.
        Watchdog.addWatchable(watchable, 200);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(650));
        // Removing twice still gives a single close callback, and the following 1000 ms of idling
        // adds no further ticks.
        Watchdog.remove(watchable);
        Watchdog.remove(watchable);
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("tick 1", "tick 2", "ran", "tick 3", "close"), calls);
    }

    @Test
    public void textAndUtcTime() {
        // proper keeps the first letter upper case, lowers the rest and turns underscores into
        // spaces.
        assertEquals("Clock", StringUtil.proper("CLOCK"));
        assertEquals("Heart rate", StringUtil.proper("HEART_RATE"));
        // As GpsDevice reads a GGA time of day: "123519.5" padded to milliseconds.
        long time = TimeUtil.parseTimeUTC("2024-03-01 123519.500", "yyyy-MM-dd HHmmss.S");
        assertEquals("2024-03-01 12:35:19.500", TimeUtil.formatTimeUTC(time, "yyyy-MM-dd HH:mm:ss.SSS"));
        // Text that does not fit the pattern gives -1 instead of an exception.
        assertEquals(-1, TimeUtil.parseTimeUTC("12:35", "yyyy-MM-dd HHmmss.S"));
    }
}
