/*
 * Parses an error reply as the command code the error refers to, followed by a one-byte error
 * value.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class ErrorMessage extends BaseMessage {

    public ErrorMessage() {
        super(CommandCode.ERROR);
    }

    byte error;
    CommandCode command;

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) {
        // CommandCode.valueOf(byte) looks the byte up in a map and returns null if it is absent,
        // so getCommand can return null.
        command = CommandCode.valueOf(buffer.readByte());
        error = buffer.readByte();
    }

    public CommandCode getCommand() {
        return command;
    }

    public byte getError() {
        return error;
    }
}
