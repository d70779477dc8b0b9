package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Message to request a download of a file or a report the status of a previous failed parsing
 */

public class FileReadRequestMessage extends RequestMessage<FileReadResponseMessage>{

    /**
     * Same values as the OK and CANCELLED statuses in FileWriteResponseMessage.
     */
    private static final byte STATUS_OK = 0x01;
    private static final byte STATUS_CANCELLED = 0x03;

    private byte mFileHandle;
    private boolean mOk;

    public FileReadRequestMessage(byte fileHandle, boolean ok) {
        super(CommandCode.FILE_READ_REQ);

        mFileHandle = fileHandle;
        mOk = ok;
    }

    /**
     * Defaults to status OK.
     */
    public FileReadRequestMessage(byte fileHandle) {
        this(fileHandle, true);
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);

        buffer.writeByte(mFileHandle);
        // ok=false sends CANCELLED (0x03), reporting a failed parse rather than asking for more
        // data.
        buffer.writeByte(mOk ? STATUS_OK : STATUS_CANCELLED);
    }

}
