/*
 * Base type for Bluetooth links that write whole or partial byte arrays.
 */
package com.hp.lpp.transport;

public abstract class BluetoothCommClient {

    public abstract void write(byte[] array);

    public abstract void write(byte[] buff, int byteOffset, int byteCount);
}
