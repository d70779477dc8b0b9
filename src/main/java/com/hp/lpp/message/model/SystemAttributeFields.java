package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * System attributes of the read and write system attribute messages; each code is the tag byte in
 * front of its value.
 */
public enum SystemAttributeFields {
    SOFTWARE_VERSION((byte) 1),
    PROTOCOL_VERSION((byte) 2),
    IMMUTABLE_NAME((byte) 3),
    CUSTOM_NAME((byte) 4),
    SERIAL_NUMBER((byte) 5),
    DEVICE_ID((byte) 6),
    SECURITY_MODE((byte) 7),
    FEATURE_SET_VERSION((byte) 8),
    DEVICE_SUPER_MODEL((byte) 9),
    DEVICE_SUB_MODEL((byte) 10),
    BLUETOOTH_MAC_ADDRESS((byte) 11),
    HARDWARE_VERSION((byte) 12),
    BORN_ON_DATE((byte) 13),
    SETUP((byte) 14),
    REGION_RELOCK_KEY((byte) 15);

    private static Map<Byte, SystemAttributeFields> map = new HashMap<>();

    static {
        for (SystemAttributeFields item : SystemAttributeFields.values()) {
            map.put(item.getValue(), item);
        }
    }

    private final byte value;

    SystemAttributeFields(byte value) {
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
    public static SystemAttributeFields valueOf(byte value) {
        return map.get(value);
    }
}
