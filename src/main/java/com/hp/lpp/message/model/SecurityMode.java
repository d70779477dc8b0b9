package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Security mode of the SECURITY_MODE system attribute, read and written as one byte.
 */
public enum SecurityMode {
    OPEN((byte) 0),
    SECURE((byte) 1);

    private static Map<Byte, SecurityMode> map = new HashMap<>();

    static {
        for (SecurityMode item : SecurityMode.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    SecurityMode(byte value) {
        this.value = value;
    }

    /**
     * Return the byte sent on the wire for this constant.
     */
    public byte getValue() {
        return value;
    }

    /**
     * Return the constant for a byte read from the wire, or null if no constant has that code.
     */
    public static SecurityMode valueOf(byte value) {
        return map.get(value);
    }
}
