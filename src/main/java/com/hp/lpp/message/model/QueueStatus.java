package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Job queue state reported in the QUEUE_STATUS status field.
 */
public enum QueueStatus {
    EMPTY((byte) 0),
    NOT_EMPTY((byte) 1),
    FULL((byte) 2);

    private static Map<Byte, QueueStatus> map = new HashMap<>();

    static {
        for (QueueStatus item : QueueStatus.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    QueueStatus(byte value) {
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
    public static QueueStatus valueOf(byte value) {
        return map.get(value);
    }
}
