package com.pelbenix.util.util;

/**
 * Number parsing and little-endian reading of byte arrays, as Bluetooth sends them: the bytes
 * 0x05, 0x80 read as the UInt16 0x8005.
 */
public class Numbers {

    /**
     * Surrounding blanks are ignored; text that is not an integer gives 0.
     */
    public static int parseInt(String text) {
        if (text == null) return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Surrounding blanks are ignored; text that is not a number gives 0.0.
     */
    public static double parseDouble(String text) {
        if (text == null) return 0.0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * How far a ratio of two values is from 1, so 1.05 and 0.95 both give 0.05.
     */
    public static double diffRatio(double ratio) {
        return Math.abs(ratio - 1.0);
    }

    /**
     * The signed byte, so 0xFF gives -1.
     */
    public static int getByte(byte[] data, int offset) {
        return data[offset];
    }

    public static int getUInt8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int getUInt16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * The bytes 0xFE, 0xFF give -2.
     */
    public static int getSInt16(byte[] data, int offset) {
        return (short) getUInt16(data, offset);
    }

    public static int getUInt24(byte[] data, int offset) {
        return getUInt16(data, offset) | ((data[offset + 2] & 0xFF) << 16);
    }
}
