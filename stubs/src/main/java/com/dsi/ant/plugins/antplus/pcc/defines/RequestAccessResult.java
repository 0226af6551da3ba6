// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, ADAPTER_NOT_DETECTED, DEVICE_ALREADY_IN_USE, SEARCH_TIMEOUT,
    ALREADY_SUBSCRIBED, BAD_PARAMS, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED, UNRECOGNIZED
}
