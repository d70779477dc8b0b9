/*
 * Parses the reply to a file write as a handle byte, a status byte, and then the received and
 * total lengths as ints, with a getter for each.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Response to a file write operation
 */

public class FileWriteResponseMessage extends BaseMessage {

    /**
     * Values to compare with getStatus. 0x01 and 0x03 equal the OK and cancelled values that
     * FileReadRequestMessage sends.
     */
    public static final byte STATUS_OK = 0x01;
    public static final byte STATUS_COMPLETE = 0x02;
    public static final byte STATUS_CANCELLED = 0x03;
    public static final byte STATUS_FAILED = 0x04;

    private byte fileHandle;
    private byte status;
    private int receivedLength;
    private int totalLength;

    public byte getFileHandle() {
        return fileHandle;
    }

    public byte getStatus() {
        return status;
    }

    public int getReceivedLength() {
        return receivedLength;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public FileWriteResponseMessage() {

        super(CommandCode.FILE_WRITE_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        // Fields are read in fixed wire order, and status is not checked against the constants
        // above.
        fileHandle = buffer.readByte();
        status = buffer.readByte();
        receivedLength = buffer.readInt();
        totalLength = buffer.readInt();
    }
}
