// Stand-in of the ANT+ plugin library for tests/running under Robolectric.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

/** Holds what a search found: {@link MultiDeviceSearchResult}. */
public class MultiDeviceSearch {
    public static class MultiDeviceSearchResult {
        public final int resultID;
        private final int antDeviceNumber;
        private final DeviceType antDeviceType;
        private final String deviceDisplayName;
        private final boolean alreadyConnected;

        public MultiDeviceSearchResult(int resultID, int antDeviceNumber, DeviceType antDeviceType,
                String deviceDisplayName, boolean alreadyConnected) {
            this.resultID = resultID;
            this.antDeviceNumber = antDeviceNumber;
            this.antDeviceType = antDeviceType;
            this.deviceDisplayName = deviceDisplayName;
            this.alreadyConnected = alreadyConnected;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return antDeviceType;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }
    }
}
