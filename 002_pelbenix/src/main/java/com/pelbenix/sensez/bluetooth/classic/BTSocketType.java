/*
 * Two-valued choice between a secure and an insecure classic Bluetooth socket.
 */
package com.pelbenix.sensez.bluetooth.classic;

public enum BTSocketType {
    SECURE,
    INSECURE
}
