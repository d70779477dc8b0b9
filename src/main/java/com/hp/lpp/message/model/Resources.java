package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources that a resource allocation request can ask for; the code is the resource byte of the
 * request and response.
 */
public enum Resources {
    JOB_COLOR((byte) 1);

    private static Map<Byte, Resources> map = new HashMap<>();

    static {
        for (Resources item : Resources.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    Resources(byte value) {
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
    public static Resources valueOf(byte value) {
        return map.get(value);
    }
}
