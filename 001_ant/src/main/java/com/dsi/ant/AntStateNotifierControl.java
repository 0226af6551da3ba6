package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dsi.ant.antstatenotifiercontrol.RequestMessage;

/*
 * This is an API for applications to request channel override states from the Global State Notifier service
 */
public class AntStateNotifierControl
{
	private static final String TAG = AntStateNotifierControl.class.getSimpleName();
	private static final boolean DEBUG = true;

	
	
	/**
	 * Builds the intent shape every request shares: the action plus the sender's package name and
	 * request ID. Together, the package name and the ID name one override.
	 */
	private static Intent createOverrideIntent(Context context, String action, int sourceID)
	{
		Intent intent = new Intent(action);
		//Add the package name to uniquely identify the sender
		intent.putExtra(RequestMessage.KEY_OVERRIDE_SOURCE_PACKAGE, context.getPackageName());
		//Add an ID to identify the override by, allowing more than one.
		intent.putExtra(RequestMessage.KEY_OVERRIDE_REQUEST_ID, sourceID);
		return intent;
	}
	
	/**
	 * Requests the given override ANT state become active.
	 * @param context Application context.
	 * @param sourceID An ID to identify this override by, allowing more than one.
	 */
	public static void overrideStateActive(Context context, int sourceID)
	{
		if(DEBUG) Log.v(TAG, "ANT override state active Enable requested.");
		
		Intent intent = createOverrideIntent(context, RequestMessage.ACTION_OVERRIDE_ACTIVE_ENABLE,
				sourceID);
		// The intent names no target package or component, so it goes to every receiver registered
		// for this action.
		context.sendBroadcast(intent);
	}
	
	/**
	 * Cancels the given override.
	 * @param context Application context.
	 * @param sourceID The ID used to create this override.
	 */
	public static void cancelOverrideStateActive(Context context, int sourceID)
	{
		if(DEBUG) Log.v(TAG, "ANT override state active Cancel requested.");
		
		// Pass the same ID that was given to overrideStateActive.
		Intent intent = createOverrideIntent(context, RequestMessage.ACTION_OVERRIDE_ACTIVE_CANCEL, 
				sourceID);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Cancels ALL active state notifier overrides of this application.  
	 * The request carries the local package name to identify the sender.
	 * @param context Application context.
	 */
	public static void cancelAllOverrideStateActive(Context context)
	{
		if(DEBUG) Log.v(TAG, "ANT override state active Cancel All requested.");
		
		// Every request carries an ID, so 0 is sent here. The cancel-all action asks for all of
		// this package's overrides.
		Intent intent = createOverrideIntent(context, RequestMessage.ACTION_OVERRIDE_ACTIVE_CANCEL_ALL, 0);
		context.sendBroadcast(intent);
	}
}
