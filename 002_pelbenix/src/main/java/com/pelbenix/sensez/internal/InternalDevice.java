package com.pelbenix.sensez.internal;

import com.pelbenix.sensez.device.Device;
import com.pelbenix.util.util.StringUtil;

/**
 * A sensor of the phone itself, addressed by its type's name in proper case, e.g. "Clock".
 */
public abstract class InternalDevice extends Device {
    private final InternalType type;

    InternalDevice(InternalType type, Device.Listener listener) {
        super(listener);
        this.type = type;
    }

    @Override
    public String getAddress() {
        return StringUtil.proper(type.name());
    }
}
