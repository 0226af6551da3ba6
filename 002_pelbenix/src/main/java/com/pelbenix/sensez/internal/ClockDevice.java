/*
 * Tick-driven clock that accumulates elapsed time and sends the counters. It is registered with
 * Watchdog at 1000. Every counter is static, so it is shared across instances and survives close.
 * Each tick adds the time since the previous tick, tracked in old, to the running totals. A zero
 * old value, set by pausing, close or reset, skips one interval so gaps are not counted. The total
 * is restored from and saved to PreferenceKey.TOTAL_TIME.
 */
package com.pelbenix.sensez.internal;

import com.pelbenix.sensez.device.Device;
import com.pelbenix.sensez.device.Man;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.StringUtil;
import com.pelbenix.util.util.Watchdog;

public class ClockDevice extends InternalDevice implements Watchdog.Watchable {
	private static long moving = -1;
	private static long active = -1;
	/**
	 * Time counted while Man.isShowNew() was false, folded into active on the next tick where it
	 * is true.
	 */
	private static long dummyActive = 0;
	private static long total = -1;
	/**
	 * Starts at 0, so the first counted tick saves immediately.
	 */
	private static long totalSaved = 0;
	private static long old = 0;

	ClockDevice(Device.Listener listener) {
		super(InternalType.CLOCK, listener);
		Watchdog.addWatchable(this, 1000);
	}

	@Override
	public void close() {
		LLog.d("Closing Clock");
		// Saves only if the total was ever loaded.
		if (total > -1) PreferenceKey.TOTAL_TIME.set(total);
		Watchdog.remove(this);
		// The next clock's first tick then only records old, so time while closed is not counted.
		old = 0;
	}

	@Override
	public void onWatchdogTimer(long count) {
		long now = System.currentTimeMillis();
		if (isPausing()) {
			old = 0;
			return;
		}
		Data data = new Data();
		// Lazy load: active < 0 means the value is not loaded or was reset.
		if (Man.isShowNew()) {
			if (active < 0) {
				active = Man.getLong(getAddress(), DataType.TIME_ACTIVITY);
				moving = Man.getLong(getAddress(), DataType.TIME_ACTIVE);
			}
		}
		if (total < 0) { 
			total = PreferenceKey.TOTAL_TIME.getLong();
		}
		if (old != 0) { 
			if (Man.isShowNew()) {
				// Example: with ticks 1000 ms apart, 300 ms pending and a speed of 1.0, active
				// grows by 1300 and moving by 1000.
				active += now - old + dummyActive;
				dummyActive = 0;
				data.add(getAddress(), DataType.TIME_ACTIVITY, active);
				if (Man.getDouble(GpsDevice.getStaticAddress(), DataType.SPEED) > 0.6666666666666666) { //> 2.4 km / h
					moving += now - old;
					data.add(getAddress(), DataType.TIME_ACTIVE, moving);
				}
			} else {
				dummyActive += now - old;
			}
			total += now - old;
			// Writes to preferences at most about once per minute.
			if (now - totalSaved > 1000 * 60) {
				PreferenceKey.TOTAL_TIME.set(total);
				totalSaved = now;
			}
		}
		old = now;
		// Sent with the default repeat suppression.
		fireData(data.add(getAddress(), DataType.TIME_CLOCK, now).add(getAddress(), DataType.TIME_TOTAL, total));
	}

	@Override
	public void onWatchdogClose() {
	}

	/**
	 * The next shown tick reloads active and moving from Man, and the next interval is not
	 * counted.
	 */
	public static void reset() {
		active = -1;
		old = 0;
	}

	/**
	 * Because 0 is not below zero, the stored total is not reloaded; the next save overwrites it.
	 */
	public static void resetTotal() {
		total = 0;
	}


	static String getStaticAddress() { return StringUtil.proper(InternalType.CLOCK.name()); }

}
