package com.hp.lpp.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth Classic RFCOMM (serial port) link. connect() returns at once; a worker thread of its
 * own opens the socket, reports CONNECTED and then reads, handing each chunk to the listener. The
 * status is always set before the listener is told, and CONNECTING comes before CONNECTED.
 */
public class RfcommClient {
    private static final String LOG_TAG = "RfcommClient";

    private static final int READ_BUFFER_SIZE = 1024;

    public enum Status {
        INITIALIZING, CONNECTING, PAIRING, CONNECTED, DISCONNECTED
    }

    public interface RfcommListener {
        void onStatusChanged(RfcommClient client, Status status);

        /**
         * Called on the reading thread with a copy of each chunk. An exception ends the link.
         */
        void onData(RfcommClient client, byte[] data) throws IOException;
    }

    private final BluetoothDevice device;
    private final UUID uuid;
    private final RfcommListener listener;
    private final boolean insecure;
    private final boolean cancelDiscovery;

    private BluetoothSocket socket;
    private volatile OutputStream outputStream;
    private volatile Status status;
    /**
     * Thread of the current connection. disconnect clears it, and a thread that is no longer
     * current changes no status.
     */
    private Thread worker;
    private final Object writeLock = new Object();

    /**
     * Client that dials the device. It starts DISCONNECTED.
     *
     * @param insecure        open the socket with createInsecureRfcommSocketToServiceRecord instead
     *                        of the secure createRfcommSocketToServiceRecord
     * @param cancelDiscovery stop any running discovery before connecting, as discovery slows the
     *                        connection down
     */
    public RfcommClient(BluetoothDevice device, UUID uuid, RfcommListener listener, boolean insecure, boolean cancelDiscovery) {
        this.device = device;
        this.uuid = uuid;
        this.listener = listener;
        this.insecure = insecure;
        this.cancelDiscovery = cancelDiscovery;
        this.status = Status.DISCONNECTED;
    }

    /**
     * Client for a socket that is already connected, such as one accepted from the device. It
     * starts INITIALIZING; connect() then reports CONNECTING and CONNECTED without dialing, and
     * starts reading.
     */
    public RfcommClient(BluetoothSocket socket, RfcommListener listener) {
        this.device = null;
        this.uuid = null;
        this.listener = listener;
        this.insecure = false;
        this.cancelDiscovery = false;
        this.socket = socket;
        this.status = Status.INITIALIZING;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Acts only from DISCONNECTED or INITIALIZING. CONNECTING is reported on the calling thread;
     * everything after that comes from the worker thread.
     */
    public void connect() {
        Thread thread;
        synchronized (this) {
            if (status != Status.DISCONNECTED && status != Status.INITIALIZING) {
                Log.d(LOG_TAG, "connect ignored in status " + status);
                return;
            }
            thread = new Thread(this::run, "RfcommClient");
            thread.setDaemon(true);
            worker = thread;
            setStatus(Status.CONNECTING, thread);
        }
        thread.start();
    }

    private void run() {
        Thread self = Thread.currentThread();
        BluetoothSocket s = socket;
        try {
            if (device != null) {
                if (cancelDiscovery) {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                }
                s = insecure ? device.createInsecureRfcommSocketToServiceRecord(uuid)
                        : device.createRfcommSocketToServiceRecord(uuid);
                synchronized (this) {
                    if (worker == self) {
                        socket = s;
                    }
                }
                s.connect();
            }
            InputStream in = s.getInputStream();
            outputStream = s.getOutputStream();
            if (setStatus(Status.CONNECTED, self)) {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    listener.onData(this, Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "Connection ended: " + e);
        }
        close(s);
        setStatus(Status.DISCONNECTED, self);
    }

    /**
     * Writes all of data[offset, offset + length). When not connected, or when the write fails,
     * the bytes are dropped with a log entry.
     */
    public void writeEnsured(byte[] data, int offset, int length) {
        OutputStream out = outputStream;
        if (status != Status.CONNECTED || out == null) {
            Log.d(LOG_TAG, "Not connected, dropping " + length + " bytes");
            return;
        }
        synchronized (writeLock) {
            try {
                out.write(data, offset, length);
                out.flush();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Write failed", e);
            }
        }
    }

    /**
     * Closes the socket, stops the worker thread and reports DISCONNECTED unless already there.
     */
    public void disconnect() {
        Thread thread;
        BluetoothSocket s;
        synchronized (this) {
            thread = worker;
            s = socket;
            worker = null;
        }
        close(s);
        // A closed socket ends a blocked read on a device; the interrupt also ends one waiting on
        // a stream that close does not end.
        if (thread != null) {
            thread.interrupt();
        }
        updateStatus(Status.DISCONNECTED);
    }

    /**
     * Changes the status only while caller is the current worker; returns whether it is.
     */
    private synchronized boolean setStatus(Status newStatus, Thread caller) {
        if (caller != worker) {
            return false;
        }
        updateStatus(newStatus);
        return true;
    }

    private synchronized void updateStatus(Status newStatus) {
        if (status != newStatus) {
            status = newStatus;
            listener.onStatusChanged(this, newStatus);
        }
    }

    private static void close(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Close failed: " + e);
            }
        }
    }
}
