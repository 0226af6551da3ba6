/*
 * Command byte constants. Each one sets a different single bit of the byte.
 */
package com.pelbenix.sensez.config;

public class SoapConfig {

    public static final byte NEW_REFILL_COMMAND = (byte) 0x80;
    public static final byte OLD_REFILL_COMMAND = (byte) 0x40;
    public static final byte CALIBRATE_COMMAND = (byte) 0x20;

}
