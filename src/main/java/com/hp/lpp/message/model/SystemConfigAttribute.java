package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Wire codes 1 to 7. Each must stay unique, or the later constant replaces the earlier one in the
 * lookup map.
 */
public enum SystemConfigAttribute {
    SLEEP_TIMER((byte)1), OFF_TIMER((byte)2), USER_COLOR((byte)3), PAUSE_PRINTING((byte)4), HOSTS_THRESHOLD((byte)5), VOLUME_LEVEL((byte) 6), HAPTIC_LEVEL((byte) 7);

    /**
     * Raw map keyed by the boxed Byte from getValue. valueOf(byte) boxes its argument the same
     * way, so lookups match.
     */
    private static Map map = new HashMap<Byte, SystemConfigAttribute>();
    static {
      for (SystemConfigAttribute attribute : SystemConfigAttribute.values()) {
        map.put(attribute.getValue(), attribute);
      }
    }

    private final byte value;

    /**
     * Return a SystemConfigAttribute from a byte
     * @param b The byte
     * @return The SystemConfigAttribute for the corresponding byte, or null if invalid byte is passed in
     */
    public static SystemConfigAttribute valueOf(byte b) {
      // Codes outside 1..7, including 0 and negatives, give null.
      return (SystemConfigAttribute)map.get(b);
    }

    SystemConfigAttribute(byte value) {
        this.value = value;
    }

    /**
     * Return a byte representation of the SystemConfigAttribute
     * @return The byte
     */
    public byte getValue() {
        return value;
    }
}
