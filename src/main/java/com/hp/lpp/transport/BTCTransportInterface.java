/*
 * Frames messages for a Bluetooth serial (RFCOMM) link and recovers whole messages from the
 * incoming byte stream. On send, the message is serialized after an eight-byte reserved area. The
 * three sync bytes, a type byte and a one-, two- or four-byte length are then written just before
 * the payload, so the frame starts at offset 3, 2 or 0. Incoming chunks from the RFCOMM client's
 * callback are added to one shared receive buffer and drained by removeEnvelope. removeEnvelope
 * keeps a partly read header in fields between calls, so a frame split over reads is resumed.
 * Status changes go on to the transport listener, and a disconnect drops any partial frame.
 */
package com.hp.lpp.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.MessageFactory;
import com.hp.lpp.util.Bytes;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.UUID;

public class BTCTransportInterface implements TransportInterface {
    private static final String LOG_TAG = BTCTransportInterface.class.getSimpleName();

    /**
     * Standard Bluetooth Serial Port Profile UUID, used only when this side opens the connection
     * to a device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private static final int RECEIVE_BUFF_SIZE = 5000;
    /**
     * Sizes the send buffer in sendMessage; it stays at 5000 until setMaxTargetMessageSize is
     * called.
     */
    private int maxTargetMessageSize = RECEIVE_BUFF_SIZE;
    private HPLPPByteBuffer receiveBuffer = new HPLPPByteBuffer(RECEIVE_BUFF_SIZE);
    private static final int MIN_ENVELOPE_SIZE = 5;
    /**
     * Three sync bytes, one type byte and a four-byte length; sendMessage also reserves this many
     * bytes in front of every payload.
     */
    private static final int MAX_ENVELOPE_SIZE = 8;

    private static final byte SYNC1_VAL = 0x48;
    private static final byte SYNC2_VAL = 0x50;
    private static final byte SYNC3_VAL = 0x2b;

    /**
     * Header fields read so far for the frame being parsed; null means not yet read. They survive
     * between onData calls so a header cut across two chunks is finished later.
     */
    private Byte sync1;
    private Byte sync2;
    private Byte sync3;
    private Byte type;
    private Integer messageSize;

    private RfcommClient rFcommClient;
    private TransportInterfaceListener transportInterfaceListener;
    private BluetoothDevice bluetoothDevice;

    private boolean ignoreDisconnectBroadcast = false;

    /**
     * Opens its own connection to the device using the SPP UUID once connect is called.
     */
    public BTCTransportInterface(Context c, BluetoothDevice bluetoothDevice, TransportInterfaceListener transportInterfaceListener) {
        this.transportInterfaceListener = transportInterfaceListener;
        this.bluetoothDevice = bluetoothDevice;

        createRfcommClient(bluetoothDevice);
    }

    /**
     * Wraps a socket that is already open; the remote device is taken from it.
     */
    public BTCTransportInterface(Context c, BluetoothSocket bluetoothSocket, TransportInterfaceListener transportInterfaceListener) {
        this.transportInterfaceListener = transportInterfaceListener;
        this.bluetoothDevice = bluetoothSocket.getRemoteDevice();

        createRfcommClient(bluetoothSocket);
    }

    private void createRfcommClient(BluetoothSocket bluetoothSocket) {
        rFcommClient = new RfcommClient(bluetoothSocket, new CommListener());
    }

    private void createRfcommClient(BluetoothDevice bluetoothDevice) {
        rFcommClient = new RfcommClient(bluetoothDevice, SPP_UUID, new CommListener(), false, true);
    }

    private class CommListener implements RfcommClient.RfcommListener {

        @Override
        public void onStatusChanged(RfcommClient client, RfcommClient.Status status) {
            // Status callbacks that arrive before rFcommClient has been assigned are dropped.
            if (rFcommClient == null) {
                return;
            }

            if (transportInterfaceListener == null) {
                return;
            }

            if (status == RfcommClient.Status.CONNECTED) {
                transportInterfaceListener.onStatusChanged(ConnectedState.CONNECTED);
            } else if (status == RfcommClient.Status.DISCONNECTED) {
                // Drops any half-parsed header and unread bytes so they cannot prefix data from
                // the next connection.
                resetEnvelope();
                receiveBuffer.clear();
                transportInterfaceListener.onStatusChanged(ConnectedState.DISCONNECTED);
            } else if (status == RfcommClient.Status.CONNECTING) {
                transportInterfaceListener.onStatusChanged(ConnectedState.CONNECTING);
            }
        }

        @Override
        public void onData(RfcommClient client, byte[] inputData) throws IOException {
            Log.d(LOG_TAG, "RX: " + Bytes.toHex(inputData));
            // A chunk larger than the free space is taken in parts, each parsed before the next
            // part is buffered.
            for (int offset = 0; offset < inputData.length; ) {
                try {
                    // Unparsed bytes from earlier chunks are kept so that a frame split over
                    // several reads is completed when the rest arrives. Only an empty buffer in
                    // write mode (new or cleared) has all of its room left; one holding unparsed
                    // bytes, even from position 0, is compacted.
                    if (receiveBuffer.remaining() != RECEIVE_BUFF_SIZE) {
                        receiveBuffer.compact();
                    }

                    int length = Math.min(inputData.length - offset, receiveBuffer.remaining());
                    receiveBuffer.writeByteArray(inputData, offset, length);
                    offset += length;
                    receiveBuffer.flip();
                } catch (BufferOverflowException e) {
                    e.printStackTrace();
                }
                BaseMessage msg = removeEnvelope(receiveBuffer);
                while (msg != null) {
                    if (transportInterfaceListener != null) {
                        transportInterfaceListener.onMessage(msg);
                    }
                    msg = removeEnvelope(receiveBuffer);
                }
            }
        }

    }

    /**
     * Clears the header state so the next byte read is treated as a candidate first sync byte.
     */
    private void resetEnvelope() {
        sync1 = null;
        sync2 = null;
        sync3 = null;
        type = null;
        messageSize = null;
    }

    /**
     * Forwards straight to the transport listener, with no null check on it.
     */
    public void onError(Exception e) {
        transportInterfaceListener.onError(e);
    }

    @Override
    public ConnectedState getConnectedState() {
        if (rFcommClient != null) {
            // INITIALIZING, CONNECTING and PAIRING all count as CONNECTING; any status not listed
            // counts as DISCONNECTED.
            switch (rFcommClient.getStatus()) {
                case INITIALIZING:
                case CONNECTING:
                case PAIRING:
                    return ConnectedState.CONNECTING;
                case CONNECTED:
                    return ConnectedState.CONNECTED;
                case DISCONNECTED:
                default:
                    return ConnectedState.DISCONNECTED;
            }
        } else {
            return ConnectedState.DISCONNECTED;
        }
    }

    /**
     * Returns the next complete message from the buffer, or null when more bytes are needed. It
     * reads as far as the data allows and stores each header field as it goes. Any bad sync byte
     * or out-of-range length restarts the search by recursion, one byte further on.
     */
    @Override
    public BaseMessage removeEnvelope(HPLPPByteBuffer receiveBuffer) {
        // A byte that is not the expected sync value is thrown away. For example, with input 00 48
        // 50 2b, the 00 fails the sync1 check, the state is reset, and the recursive call reads 48
        // as sync1.
        if (sync1 == null && receiveBuffer.hasRemaining()) {
            sync1 = receiveBuffer.readByte();
            if (sync1 != SYNC1_VAL) {
                resetEnvelope();
                return removeEnvelope(receiveBuffer);
            }
        }

        if (sync2 == null && receiveBuffer.hasRemaining()) {
            sync2 = receiveBuffer.readByte();
            if (sync2 != SYNC2_VAL) {
                resetEnvelope();
                return removeEnvelope(receiveBuffer);
            }
        }

        if (sync3 == null && receiveBuffer.hasRemaining()) {
            sync3 = receiveBuffer.readByte();
            if (sync3 != SYNC3_VAL) {
                resetEnvelope();
                return removeEnvelope(receiveBuffer);
            }
        }

        if (type == null && receiveBuffer.hasRemaining()) {
            type = receiveBuffer.readByte();
        }

        // The type byte chooses the width of the length field: one byte for BYTE, four for INT,
        // and two for any other type. The multi-byte reads wait until enough bytes are present, so
        // a partial length is never consumed.
        if (messageSize == null && receiveBuffer.hasRemaining() && type == MessageType.BYTE.getValue()) {
            messageSize = receiveBuffer.readByteAsInt();
        } else if (messageSize == null && receiveBuffer.remaining() >= 4 && type == MessageType.INT.getValue()) {
            messageSize = receiveBuffer.readInt();
        } else if (messageSize == null && receiveBuffer.remaining() >= 2 && type != MessageType.INT.getValue()) {
            messageSize = receiveBuffer.readShortAsInt();
        }

        // A length outside 0..5000 cannot be held by the receive buffer, so the header is dropped
        // and scanning resumes at the next byte.
        if (messageSize != null && (messageSize < 0 || messageSize > RECEIVE_BUFF_SIZE)) {
            resetEnvelope();
            return removeEnvelope(receiveBuffer);
        }
        BaseMessage message = null;

        // Nothing is taken until the whole payload has arrived. The header stays stored, and the
        // check is repeated on the next call.
        if (messageSize != null && receiveBuffer.remaining() >= messageSize) {

            // The slice starts at the payload. The main buffer is moved past the payload and the
            // slice is limited to it, so the parser sees exactly messageSize bytes.
            HPLPPByteBuffer messageBuffer = receiveBuffer.slice();
            receiveBuffer.setPos(receiveBuffer.getPosition() + messageSize);
            messageBuffer.limit(messageSize);

            // The state is reset before parsing, so a payload that fails to parse is skipped
            // rather than read again.
            resetEnvelope();

            try {
                message = MessageFactory.getMessage(messageBuffer);
            } catch (DeserializeParseException | BufferUnderflowException e) {
                transportInterfaceListener.onError(e);
            }

        }

        return message;
    }

    @Override
    public void sendMessage(BaseMessage message) {
        // The eight spare bytes leave room for the largest header before the payload.
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(maxTargetMessageSize + MAX_ENVELOPE_SIZE);
        buffer.setPos(MAX_ENVELOPE_SIZE);
        message.serializeMessage(buffer);

        // writeAmount starts as the payload plus the full eight-byte area, which is the frame
        // length for an INT header starting at 0.
        int position = buffer.getPosition();
        int messageSize = position - MAX_ENVELOPE_SIZE;
        int writeAmount = position;

        // Example: a 10-byte payload leaves position 18 and gives type BYTE. The header 48 50 2b,
        // type, 0a is written at offsets 3 to 7, and writeAmount becomes 18 - 3 = 15 bytes.
        MessageType type = determineType(messageSize);
        resetBufferPosition(buffer, type);
        buffer.writeByte(SYNC1_VAL);
        buffer.writeByte(SYNC2_VAL);
        buffer.writeByte(SYNC3_VAL);
        buffer.writeByte(type.getValue());

        // The length is written in the width the type names, and writeAmount drops by the unused
        // front bytes: 3 for BYTE, 2 for SHORT, 0 for INT.
        if (type == MessageType.BYTE) {
            buffer.writeByte((byte) messageSize);
            writeAmount = position - 3;
        } else if (type == MessageType.SHORT) {
            buffer.writeShort((short) messageSize);
            writeAmount = position - 2;
        } else {
            buffer.writeInt(messageSize);
        }

        // The position is moved back to the first header byte so the read starts at the frame
        // start.
        resetBufferPosition(buffer, type);

        buffer.getWithReader((data, offset, length) -> {

            // Only the first 64 bytes of a long frame are logged.
            if (length > 64) {
                Log.d(LOG_TAG, "TX: " + Bytes.toHex(data, offset, 64) + "[TRUNC]");
            } else {
                Log.d(LOG_TAG, "TX: " + Bytes.toHex(data, offset, length));
            }

            rFcommClient.writeEnsured(data, offset, length);
        }, writeAmount);
    }

    @Override
    public void connect() {
        rFcommClient.connect();
    }

    @Override
    public void disconnect() {
        rFcommClient.disconnect();
    }

    @Override
    public boolean isConnected() {
        return rFcommClient.getStatus() == RfcommClient.Status.CONNECTED;
    }

    @Override
    public void pairInterface(TransportInterfacePairingListener transportInterfacePairingListener) {
        // Classic Bluetooth needs no extra step here, so pairing is reported as done at once.
        transportInterfacePairingListener.onPaired();
    }

    @Override
    public void setMaxTargetMessageSize(int maxSize) {
        // Caps the payload size that later sendMessage calls allocate room for.
        maxTargetMessageSize = maxSize;
    }

    /**
     * Sets the position to the start of a header of the given width inside the eight-byte area: 3
     * for the five-byte BYTE header, 2 for the six-byte SHORT header, 0 for the eight-byte INT
     * header.
     */
    private void resetBufferPosition(HPLPPByteBuffer buffer, MessageType messageType) {
        if (messageType == MessageType.BYTE) {
            buffer.setPos(3);
        } else if (messageType == MessageType.SHORT) {
            buffer.setPos(2);
        } else {
            buffer.setPos(0);
        }
    }

    /**
     * Picks the narrowest length field: 0 to 255 gives BYTE, up to 65535 gives SHORT, and larger
     * values give INT. For example, 300 >> 8 is 1 and 300 >> 16 is 0, so SHORT.
     */
    private MessageType determineType(int messageSize) {
        if ((messageSize >> 8) == 0) {
            return MessageType.BYTE;
        } else if (messageSize >> 16 == 0) {
            return MessageType.SHORT;
        } else {
            return MessageType.INT;
        }
    }

    /**
     * Reports the largest header; Controller subtracts this from the target's limit during
     * connection setup.
     */
    @Override
    public int getMaxEnvelopeSize() {
        return MAX_ENVELOPE_SIZE;
    }
}
