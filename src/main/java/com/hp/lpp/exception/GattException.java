/*
 * IOException with a fixed message that signals a Bluetooth GATT close failure.
 */
package com.hp.lpp.exception;

import java.io.IOException;

public class GattException extends IOException {

    public GattException() {
        super("Bluetooth Gatt close exception");
    }
}
