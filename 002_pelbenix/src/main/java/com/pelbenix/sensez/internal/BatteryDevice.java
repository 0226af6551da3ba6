/*
 * Reports the battery charge as a fraction from 0 to 1. A broadcast receiver is registered for
 * ACTION_BATTERY_CHANGED in the constructor and unregistered in close. A reading is sent only when
 * the computed percentage differs from the last one.
 */
package com.pelbenix.sensez.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.Globals;
import com.pelbenix.util.data.Data;
import com.pelbenix.util.data.DataType;
import com.pelbenix.util.logging.LLog;

public class BatteryDevice extends InternalDevice {
	private double batteryPercentage = 0;
    /**
     * -1 marks that no reading has arrived yet.
     */
    private double startPercentage = -1;
	BatteryDevice(Device.Listener listener) { 
		super(InternalType.BATTERY_SENSOR, listener);
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Context context = Globals.getAppContext();
		if (context == null) return;
		// batteryReceiver is assigned by its field initializer before this constructor body runs,
		// so it is non-null here.
		context.registerReceiver(batteryReceiver, filter);
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); 
	        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
	        // Example: a level of 45 on a scale of 50 gives 90.0, which is sent as 0.9.
	        if (batteryPercentage != 100.0 * level / scale) {
	        	batteryPercentage = 100.0 * level / scale;
                if (startPercentage == -1)
                    startPercentage = batteryPercentage;
                fireData(new Data().add(getAddress(), DataType.BATTERY_LEVEL, 0.01 * batteryPercentage));
	        }
		}
	};

	@Override
	public void close() {
		Context context = Globals.getAppContext();
		// Without a context the receiver is left registered.
		if (context == null) return;
		context.unregisterReceiver(batteryReceiver);
		LLog.d("Unregistering listener");
	}
}
