/*
 * Builds a file write request as the command byte, the file handle, and then an optional slice of
 * a caller's byte array. The header size override reports the two bytes before the slice so
 * transport can exclude them from MTU management.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Message used to write a file to the target device.
 */
public class FileWriteRequestMessage extends RequestMessage<FileWriteResponseMessage> {

    private byte fileHandle;
    private byte[] fileData;
    private int dataStart;
    private int dataLength;

    public FileWriteRequestMessage() {
        super(CommandCode.FILE_WRITE_REQ);
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(fileHandle);
        // Without setFileData, the request is just the command byte and the handle.
        if (fileData != null)
            buffer.writeByteArray(fileData, dataStart, dataLength);
    }

    public void setFileHandle(byte fileHandle) {
        this.fileHandle = fileHandle;
    }

    public void setFileData(byte[] fileData, int dataStart, int dataLength) {
        // The array is kept by reference, so changing it before serialization changes what is
        // sent.
        this.fileData = fileData;
        this.dataStart = dataStart;
        this.dataLength = dataLength;
    }

    @Override
    public int getHeaderByteSize() {
        // 1 for the command byte plus 1 for the handle, giving 2. Any field added before the data
        // must also be counted here.
        return super.getHeaderByteSize() + 1;
    }

}
