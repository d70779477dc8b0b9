package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Wire codes 1 to 13. The switch in TargetEvent decides which payload size each code expects.
 */
public enum TargetEventIdentifier {
    PRINT_STATUS_CHANGED((short)1), BATTERY_LEVEL_WARNING((short)2), INVALID_TIME((short)3),
    PRINT_PROGRESS_CHANGED((short)4), SECURITY_MODE_CHANGED((short)5), JOB_COMPLETE((short)6),
    JOB_COPY_COMPLETE((short)7), JOB_ADDED((short)8), CONNECTION_SLOT_FREE((short)9), SUPPLY_LEVEL_WARNING((short) 10),
    ENGINE_MESSAGE((short)11), PRINT_TIMEOUT((short)12), VIRTUAL_REPORT_READY((short)13);


    /**
     * Filled once when the class loads. Values must stay unique, or a later constant shadows an
     * earlier one in lookups.
     */
    private static Map<Short, TargetEventIdentifier> map = new HashMap<>();

    static {
        for(TargetEventIdentifier eventCode : TargetEventIdentifier.values()) {
            map.put(eventCode.getValue(), eventCode);
        }
    }

    private final short value;

    /**
     * Return a TargetEventIdentifier from a short
     * @param s The short
     * @return The TargetEventIdentifier for the corresponding short, or null if invalid short is passed in
     */
    public static TargetEventIdentifier valueOf(short s) {
        return map.get(s);
    }

    TargetEventIdentifier(short value) {
        this.value = value;
    }

    /**
     * Return a short representation of the TargetEventIdentifier
     * @return The short
     */
    public short getValue() {
        return value;
    }

}
