/*
 * Maps the two one-byte cap states to enum constants and back through a static lookup map filled
 * once at class load.
 */
package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

public enum CapStatus {

    CAPPED((byte) 0x00),
    UNCAPPED((byte) 0x01);
    private static Map<Byte, CapStatus> map = new HashMap<>();

    static {
        for (CapStatus capStatus : CapStatus.values()) {
            map.put(capStatus.getValue(), capStatus);
        }
    }


    private final byte value;

    /**
     * Returns null for any byte except 0x00 and 0x01, because the map holds only the declared
     * constants.
     */
    public static CapStatus valueOf(byte value) {
        return map.get(value);
    }

    public byte getValue() {
        return value;
    }

    CapStatus(byte value) {
        this.value = value;
    }
}
