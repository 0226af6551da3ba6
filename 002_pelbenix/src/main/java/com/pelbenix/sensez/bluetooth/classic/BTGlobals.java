/*
 * Holds three fixed UUID constants for classic Bluetooth. Two of them form a secure and insecure
 * pair that matches the values of BTSocketType.
 */
package com.pelbenix.sensez.bluetooth.classic;

import java.util.UUID;

public class BTGlobals {
    public static final UUID BS_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID CHAT_UUID_SECURE =
            UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    public static final UUID CHAT_UUID_INSECURE =
            UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");


}
