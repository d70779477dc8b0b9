package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Status fields of a read status request and response; each code is the tag byte in front of its
 * value.
 */
public enum StatusFields {
    SYSTEM_FLAGS((byte) 1),
    PRINT_STATUS((byte) 2),
    BATTERY_LEVEL((byte) 3),
    PRINT_PROGRESS((byte) 4),
    CURRENT_JOB((byte) 5),
    BATTERY_STATUS((byte) 6),
    QUEUE_STATUS((byte) 7),
    CURRENT_JOB_COPY_PROGRESS((byte) 8),
    NUMBER_OF_HOSTS((byte) 9),
    SUPPLY_TYPE((byte) 10),
    SUPPLY_LEVEL((byte) 11),
    SUPPLY_VERSION((byte) 12),
    SUPPLY_SELECTABILITY((byte) 13),
    CAP_STATUS((byte) 14);

    private static Map<Byte, StatusFields> map = new HashMap<>();

    static {
        for (StatusFields item : StatusFields.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    StatusFields(byte value) {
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
    public static StatusFields valueOf(byte value) {
        return map.get(value);
    }
}
