package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Print engine state reported in the PRINT_STATUS status field.
 */
public enum PrintStatus {
    IDLE((byte) 0),
    PRINTING((byte) 1),
    PAUSED((byte) 2),
    ERROR((byte) 3);

    private static Map<Byte, PrintStatus> map = new HashMap<>();

    static {
        for (PrintStatus item : PrintStatus.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    PrintStatus(byte value) {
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
    public static PrintStatus valueOf(byte value) {
        return map.get(value);
    }
}
