package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

public enum TriggerActionIdentifier {
    RESUME_PRINT((short)1), REBOOT((short)2);

    /**
     * Raw map whose keys are the boxed Short from getValue. A lookup must pass a short, because an
     * int would box to Integer and never match.
     */
    private static Map map = new HashMap<Short, TriggerActionIdentifier>();
    static {
        for(TriggerActionIdentifier actionIdentifier : TriggerActionIdentifier.values()) {
            map.put(actionIdentifier.getValue(), actionIdentifier);
        }
    }

    private final short value;

    /**
     * Return a TriggerActionIdentifier from a short
     * @param s The short
     * @return The TriggerActionIdentifier for the corresponding short, or null if invalid is passed in
     */
    public static TriggerActionIdentifier valueOf(short s) {
        return (TriggerActionIdentifier)map.get(s);
    }

    TriggerActionIdentifier(short value) {
        this.value = value;
    }

    /**
     * Return a short representation of the TriggerActionIdentifier
     * @return The short
     */
    public short getValue() {
        return value;
    }
}
