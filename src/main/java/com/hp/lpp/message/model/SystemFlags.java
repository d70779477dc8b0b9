/*
 * Wraps a nullable integer of status bits and answers one yes/no question per bit through a shared
 * mask check; a null value reads as every flag cleared.
 */
package com.hp.lpp.message.model;

public class SystemFlags {

    private static final int INVALID_TIME_MASK =   0b000001;
    private static final int CRITICAL_BATTERY_MASK = 0b000010;
    private static final int PRINT_BUSY_MASK = 0b000100;
    private static final int OUT_OF_PAPER_MASK = 0b001000;
    private static final int LOW_ON_SUPPLIES_MASK = 0b010000;
    private static final int LOW_BATTERY_MASK = 0b100000;
    private static final int SYSTEM_FLAGS_MASK = 0b111111;

    private Integer systemFlags;

    public SystemFlags(Integer systemFlags) {
        this.systemFlags = systemFlags;
    }

    public Integer getValue() {
        // Keeps only the six defined bits, so 0b1000101 (69) yields 0b000101 (5); null passes
        // through as null.
        return systemFlags == null ? null : systemFlags & SYSTEM_FLAGS_MASK;
    }

    public boolean isTimeInvalid() {
        return checkWithMask(INVALID_TIME_MASK);
    }

    public boolean isBatteryCritical() {
        return checkWithMask(CRITICAL_BATTERY_MASK);
    }

    public boolean isPrintBusy() {
        return checkWithMask(PRINT_BUSY_MASK);
    }

    public boolean isOutOfPaper() {
        return checkWithMask(OUT_OF_PAPER_MASK);
    }

    public boolean isLowOnSupplies() {
        return checkWithMask(LOW_ON_SUPPLIES_MASK);
    }

    public boolean isLowBattery() {
        return checkWithMask(LOW_BATTERY_MASK);
    }

    private boolean checkWithMask(int mask) {
        // Each mask is a single positive bit, so the AND is either zero or the mask itself, which
        // makes the greater-than-zero test a plain bit test.
        return systemFlags != null && (mask & systemFlags) > 0;
    }

}
