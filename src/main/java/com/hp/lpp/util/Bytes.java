package com.hp.lpp.util;

/**
 * Byte array helpers for logging.
 */
public class Bytes {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    /**
     * Two upper-case hex digits per byte with no separator, e.g. {0x48, 0x0A} gives "480A".
     */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            builder.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return builder.toString();
    }
}
