package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

public enum UpdateTimingIdentifier {
    NOW((byte)0), SHUTDOWN((byte)1);

    /**
     * Raw map keyed by the boxed Byte. A duplicate value would replace the earlier entry.
     */
    private static Map map = new HashMap<Byte, UpdateTimingIdentifier>();
    static {
        for(UpdateTimingIdentifier timingIdentifier : UpdateTimingIdentifier.values()) {
            map.put(timingIdentifier.getValue(), timingIdentifier);
        }
    }
    private final byte value;

    /**
     * Return a UpdateTimingIdentifier from a byte
     * @param b The byte
     * @return The UpdateTimingIdentifier for the corresponding byte, or null if invalid byte is passed in
     */
    public static UpdateTimingIdentifier valueOf(byte b) {
        return (UpdateTimingIdentifier)map.get(b);
    }
    UpdateTimingIdentifier(byte value){
        this.value = value;
    }

    /**
     * Return a byte representation of the UpdateTimingIdentifier
     * @return The byte
     */
    public byte getValue() {
        return value;
    }
}
