// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST, UNRECOGNIZED
}
