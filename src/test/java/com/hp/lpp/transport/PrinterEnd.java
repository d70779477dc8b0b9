package com.hp.lpp.transport;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The printer's end of a Robolectric Bluetooth socket, played by a test: it sends raw bytes and
 * reads the frames the host writes.
 */
class PrinterEnd {
    final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    private final ShadowBluetoothSocket shadow = Shadow.extract(socket);

    void send(byte[] bytes) throws IOException {
        shadow.getInputStreamFeeder().write(bytes);
        shadow.getInputStreamFeeder().flush();
    }

    /**
     * Sends bytes and waits until the host has read them, so the next send comes in a read of its
     * own.
     */
    void sendAndWaitRead(byte[] bytes) throws Exception {
        send(bytes);
        InputStream hostSide = socket.getInputStream();
        for (long end = System.currentTimeMillis() + 5000; hostSide.available() > 0; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("host did not read");
            }
        }
    }

    /**
     * The payload of the next frame the host sends (all are short: type BYTE), or null when none
     * comes within millis.
     */
    byte[] request(long millis) throws Exception {
        PipedInputStream in = shadow.getOutputStreamSink();
        for (long end = System.currentTimeMillis() + millis; in.available() < 5; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
        byte[] header = in.readNBytes(5);
        return in.readNBytes(header[4] & 0xFF);
    }

    /**
     * A Bluetooth Classic frame with a one-byte length.
     */
    static byte[] frame(int... payload) {
        int[] frame = new int[5 + payload.length];
        System.arraycopy(new int[]{0x48, 0x50, 0x2b, 1, payload.length}, 0, frame, 0, 5);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        return bytes(frame);
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
