package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Job properties of the read and write job property messages; each code is the tag byte in front
 * of its value.
 */
public enum JobPropertyFields {
    JOB_NAME((byte) 1),
    JOB_COLOR_LABEL((byte) 2),
    NUM_COPIES((byte) 3),
    SUBMISSION_TIME((byte) 4),
    AUXILIARY_URL((byte) 5),
    JOB_DIRECTION((byte) 6),
    LOOP_MODE((byte) 7),
    LOOPS((byte) 8),
    INTENSITY((byte) 9);

    private static Map<Byte, JobPropertyFields> map = new HashMap<>();

    static {
        for (JobPropertyFields item : JobPropertyFields.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    JobPropertyFields(byte value) {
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
    public static JobPropertyFields valueOf(byte value) {
        return map.get(value);
    }
}
