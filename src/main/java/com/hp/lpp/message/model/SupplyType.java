package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of supply reported in the SUPPLY_TYPE status field.
 */
public enum SupplyType {
    NONE((byte) 0),
    CARTRIDGE((byte) 1);

    private static Map<Byte, SupplyType> map = new HashMap<>();

    static {
        for (SupplyType item : SupplyType.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    SupplyType(byte value) {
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
    public static SupplyType valueOf(byte value) {
        return map.get(value);
    }
}
