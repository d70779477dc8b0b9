package com.hp.lpp.message.model;

import android.util.SparseArray;

/**
 * Codes mirror the byte values exchanged with the device; valueOf(byte) maps a received byte back
 * to a constant.
 */
public enum BatteryStatus {

    IN_USE((byte) 1),
    CHARGING((byte) 2),
    HEAT_PROTECTION((byte) 3),
    BATTERY_ERROR((byte) 4);

    private byte mValue;

    /**
     * Filled once by the static block after all constants exist; SparseArray keys are ints, so
     * each byte code is widened.
     */
    private static SparseArray<BatteryStatus> map = new SparseArray<>();

    BatteryStatus(byte value) {
        mValue = value;
    }

    static {
        for (BatteryStatus batteryStatus : BatteryStatus.values()) {
            map.put(batteryStatus.getValue(), batteryStatus);
        }
    }

    /**
     * Return the value of the BatteryStatus.
     *
     * @return The value that corresponds to the BatteryStatus.
     */
    public byte getValue() {
        return this.mValue;
    }

    /**
     * Return the BatteryStatus based on the byte value.
     *
     * @param value Value byte based on the enum list
     * @return The corresponding batteryStatus for the value parameter or null
     *         when there no matching value in the enum list.
     */
    public static BatteryStatus valueOf(byte value) {
        // Any byte not listed, such as 0 or 5, returns null rather than throwing.
        return map.get(value);
    }


}
