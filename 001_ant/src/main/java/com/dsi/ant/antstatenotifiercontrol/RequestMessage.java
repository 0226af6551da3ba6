package com.dsi.ant.antstatenotifiercontrol;

/**
 * Defines the intent actions and extra keys between the application
 * and the State Notifier service.
 */
public class RequestMessage
{
	/**
     * For requesting overriding the ACTIVE related global state
	 */
	public static final String ACTION_OVERRIDE_ACTIVE_ENABLE = "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_ENABLE";
	/**
	 * Sent with the same two extras as the enable action. The request ID must equal the one used
	 * when enabling, or it names a different override.
	 */
	public static final String ACTION_OVERRIDE_ACTIVE_CANCEL = "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_CANCEL";
	
	/**
	 * Cancels ALL active overrides for the application
	 */
	public static final String ACTION_OVERRIDE_ACTIVE_CANCEL_ALL = "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_CANCEL_ALL";
	
	/** (String) The package name of the sending application.  Provided by the sender. */
	public static final String KEY_OVERRIDE_SOURCE_PACKAGE = "OVERRIDE_SOURCE_PACKAGE";
	/** (Int) The integer ID of the request.  Determined by the application. */
	public static final String KEY_OVERRIDE_REQUEST_ID = "OVERRIDE_REQUEST_ID";
}
