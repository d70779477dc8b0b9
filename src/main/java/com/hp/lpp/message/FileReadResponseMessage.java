/*
 * Parses one chunk of a file read as a handle byte and an int remaining length, then keeps
 * whatever bytes are left as file data.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Response to a file read request
 */

public class FileReadResponseMessage extends BaseMessage {

    private byte mFileHandle;
    private int mRemainingLength;
    private byte[] mFileData;

    public FileReadResponseMessage() {
        super(CommandCode.FILE_READ_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        mFileHandle = buffer.readByte();
        mRemainingLength = buffer.readInt();

        // When no bytes are left, mFileData stays null rather than becoming an empty array, so
        // callers of getData must check for null.
        if (buffer.remaining() != 0) {
            mFileData = buffer.copyRemainingData();
        }
    }

    public byte[] getData() {
        return mFileData;
    }

    public byte getFileHandle() {
        return mFileHandle;
    }

    public int getRemainingLength() {
        return mRemainingLength;
    }

    public boolean hasRemaining() {
        // True for any nonzero value, negative values included.
        return mRemainingLength != 0;
    }
}
