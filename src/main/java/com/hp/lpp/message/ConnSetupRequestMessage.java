/*
 * Builds the connection setup request, which is the command byte followed by the host's maximum
 * message size as a short.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Message used to configure the max size a message can have
 */
public class ConnSetupRequestMessage extends RequestMessage<ConnSetupResponseMessage> {

    /**
     * Defaults to 0 if setMaxHostMessageSize is never called, and serializeMessage then writes
     * that 0.
     */
    private short maxHostMessageSize;

    public ConnSetupRequestMessage() {
        super(CommandCode.CONN_SETUP_REQ);
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeShort(maxHostMessageSize);
    }

    public void setMaxHostMessageSize(short maxHostMessageSize) {
        this.maxHostMessageSize = maxHostMessageSize;
    }
}
