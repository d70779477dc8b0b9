package com.hp.lpp.transport;

/**
 * Type byte of a Bluetooth Classic frame, naming the width of the length field that follows:
 * the code is that width in bytes.
 */
public enum MessageType {
    BYTE((byte) 1),
    SHORT((byte) 2),
    INT((byte) 4);

    private final byte value;

    MessageType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
