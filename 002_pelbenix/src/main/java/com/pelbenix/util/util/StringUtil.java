package com.pelbenix.util.util;

public class StringUtil {

    /**
     * Capital first letter, the rest in lower case, underscores as spaces: "CLOCK" gives
     * "Clock" and "BATTERY_SENSOR" gives "Battery sensor".
     */
    public static String proper(String text) {
        if (text == null || text.isEmpty()) return text;
        String lower = text.replace('_', ' ').toLowerCase();
        return lower.substring(0, 1).toUpperCase() + lower.substring(1);
    }

    /**
     * Two upper-case hex digits per byte, no separators: {0x01, 0xAB} gives "01AB".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return "null";
        return toHex(bytes, 0, bytes.length);
    }

    /**
     * Like toHex(byte[]) over length bytes from offset, cut at the end of the array.
     */
    public static String toHex(byte[] bytes, int offset, int length) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length && i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Each value as a byte: {1, 171} gives "01AB".
     */
    public static String toHex(int... values) {
        if (values == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            sb.append(String.format("%02X", value & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The bytes as "0x" hex separated by spaces: {0x01, 0xAB} gives "0x01 0xAB".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("0x%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Printable ASCII as it is, CR and LF as \r and \n, any other byte as [XX] in hex:
     * "AT\r\n" stays readable and {0x02, 'A'} gives "[02]A".
     */
    public static String toReadableString(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xFF;
            if (c == '\r') sb.append("\\r");
            else if (c == '\n') sb.append("\\n");
            else if (c >= 0x20 && c < 0x7F) sb.append((char) c);
            else sb.append(String.format("[%02X]", c));
        }
        return sb.toString();
    }
}
