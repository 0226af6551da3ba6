/*
 * The four command kinds a device can be sent.
 */
package com.pelbenix.sensez.device;

public enum CommandType {
    INIT, START, STOP, RESET
}
