/*
 * Base class for ANT+ sensors: holds the search result and the granted pcc, handles plugin access
 * results, and maps plugin timestamps to wall-clock time. Subclasses implement requestAccessToPcc
 * and subscribeToEvents. On SUCCESS, onAccessResultReceived calls subscribeToEvents; after a
 * search timeout it retries the request 2 s later. The shared deviceStateChangeReceiver forwards
 * state changes through fireState and drops pcc once the device is DEAD.
 */
package com.pelbenix.sensez.ant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.pelbenix.sensez.R;
import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.Globals;
import com.pelbenix.util.logging.LLog;
import com.pelbenix.util.util.SleepAndWake;

abstract class AntDevice extends Device {
	
	/**
	 * -1 means no offset has been computed yet; otherwise this is the millisecond offset added to
	 * plugin timestamps.
	 */
	private long bias = -1;
	MultiDeviceSearch.MultiDeviceSearchResult searchResult;
	/**
	 * Set on SUCCESS only when setPcc is true, and cleared when the state goes DEAD.
	 */
	AntPluginPcc pcc = null;

	AntDevice(MultiDeviceSearch.MultiDeviceSearchResult searchResult, Listener listener) {
		super(listener);
		this.searchResult = searchResult;
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Returns result on SUCCESS and null otherwise; with setPcc false, a secondary access leaves
	 * pcc unchanged.
	 */
	AntPluginPcc onAccessResultReceived(AntPluginPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState, boolean setPcc)
	{
		AntPluginPcc ret = null;
		if (result != null) {
			LLog.d("ANT device name = " + result.getDeviceName());
		}
		final Context appContext = Globals.getAppContext();
		switch(resultCode)
		{
		case SUCCESS:
			// pcc is stored before subscribeToEvents, because subclasses read pcc there.
			if (setPcc) pcc = result;
			ret = result;
			LLog.d(R.string.ant_access_succes);
			subscribeToEvents();
			break;
		case CHANNEL_NOT_AVAILABLE:
			LLog.d(R.string.channel_not_available);
			break;
		case ADAPTER_NOT_DETECTED:
			LLog.d(R.string.no_ant_adapter);
			break;
		case DEVICE_ALREADY_IN_USE:
			LLog.d("Device already in use");
			break;
		case SEARCH_TIMEOUT:
			LLog.d("Search time-out");
			// Retries on the main thread after 2000 ms. Each further timeout schedules another
			// retry, so retries continue until some other result arrives.
			SleepAndWake.runInMain(new Runnable() {
				public void run() {
					requestAccessToPcc();
				}
			}, 2000, "AntDevice.onAccessResultReceived.SEARCH_TIMEOUT");
			break;
		case ALREADY_SUBSCRIBED:
			LLog.d("Device already subscribed to");
			break;
		case BAD_PARAMS:
			LLog.d(R.string.bad_params);
			break;
		case OTHER_FAILURE:
			LLog.d(R.string.ant_access_failed);
			break;
		case DEPENDENCY_NOT_INSTALLED:
			// No dialog is shown when there is no context.
			if (appContext == null) break;
			AlertDialog.Builder adlgBldr = new AlertDialog.Builder(appContext);
			adlgBldr.setTitle(R.string.missing_dependency);
			adlgBldr.setMessage(appContext.getString(R.string.missing_dependency_msg, AntPlusHeartRatePcc.getMissingDependencyName()));
			adlgBldr.setCancelable(true);
			adlgBldr.setPositiveButton(R.string.to_store, 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent startStore = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));
					startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					appContext.startActivity(startStore);
				}
			});
			adlgBldr.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});

			final AlertDialog waitDialog = adlgBldr.create();
			waitDialog.show();
			break;
		case USER_CANCELLED:
			LLog.d("User cancelled");
			break;
		case UNRECOGNIZED:
			LLog.d(R.string.ant_unrecognized);
			break;
		default:
			
			// Any result not listed above is only logged, and only when a context exists.
			if (appContext != null) LLog.d(appContext.getString(R.string.ant_unrecognized_result, resultCode.toString()));
		}
		return ret;
	}

	protected abstract void subscribeToEvents();
	protected abstract void requestAccessToPcc();
	
	/**
	 * Base devices support no commands; this logs an error and returns false.
	 */
	public boolean sendCommand(Enum<?> cmd, double doubleParam, byte[] bytesParam) {
		LLog.e("Calling unimplemented command: " + cmd.toString());
		return false;
	}
	
	AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
	{
		@Override
		public void onDeviceStateChange(final DeviceState newDeviceState)
		{
			LLog.d(pcc.getDeviceName() + ": " + newDeviceState);
			fireState(StateInfo.fromDeviceState(newDeviceState));
			// After DEAD, pcc is null, and subclass subscribeToEvents skips work because of its
			// instanceof check.
			if(newDeviceState == DeviceState.DEAD)
				pcc = null;
		}
	};
	
	/**
	 * Example: the first call with time 5000 at wall time 1,000,005,000 sets bias to
	 * 1,000,000,000. A later call with 6000 at 1,000,006,200 differs by only 200 ms, so the bias
	 * is kept and 1,000,006,000 is returned; a drift over 10000 ms recomputes it.
	 */
	long checkBias(long time) {
		if (bias == -1 || Math.abs(time + bias - System.currentTimeMillis()) > 10000)
			bias = System.currentTimeMillis() - time;
		return bias + time;

	}
	
	public String getAddress() {
		return "ANT_" + searchResult.getAntDeviceNumber();
	}

}
