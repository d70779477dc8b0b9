package com.hp.lpp.message.model;

import java.util.HashMap;
import java.util.Map;

public enum UpdateTypeIdentifier {
    BACKGROUND(1);

    /**
     * Raw map keyed by the boxed Integer from getValue. The value must stay unique per constant.
     */
    private static Map map = new HashMap<Integer, UpdateTypeIdentifier>();

    static {
        for(UpdateTypeIdentifier typeIdentifer : UpdateTypeIdentifier.values()) {
            map.put(typeIdentifer.getValue(), typeIdentifer);
        }
    }

    private final int value;

    /**
     * Return a UpdateTypeIdentifier from an int
     * @param i The int
     * @return The UpdateTypeIdentifier for the corresponding int, or null if invalid int is passed in
     */
    public static UpdateTypeIdentifier valueOf(int i) {
        return (UpdateTypeIdentifier)map.get(i);
    }

    UpdateTypeIdentifier(int value) {
        this.value = value;
    }

    /**
     * Return an int representation of the UpdateTypeIdentifier
     * @return The int
     */
    public int getValue() {
        return value;
    }
}
