/*
 * Flag bits tested by bitwise AND in preference keys, plus default user and password strings.
 */
package com.pelbenix.util.preferences;

public class PreferenceDefaults {
	public static final long FLAG_ISSTRINGSET = 4;
	public static final long FLAG_ISARRAY = 1;

	public static final String	DEFAULTTPUSER = "_user_";
	public static final String	DEFAULTTPPASSWORD = "pass";
}
