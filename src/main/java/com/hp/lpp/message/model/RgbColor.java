package com.hp.lpp.message.model;

/**
 * A color as three raw bytes, in the order red, green, blue that goes on the wire.
 */
public class RgbColor {

    private final byte red;
    private final byte green;
    private final byte blue;

    private RgbColor(byte red, byte green, byte blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static RgbColor fromBytes(byte red, byte green, byte blue) {
        return new RgbColor(red, green, blue);
    }

    public byte getRed() {
        return red;
    }

    public byte getGreen() {
        return green;
    }

    public byte getBlue() {
        return blue;
    }
}
