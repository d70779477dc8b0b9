/*
 * Parses the connection setup reply into the target's maximum message size as a short and its
 * current security level as a byte.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Recieved in response of the request to set the max host message size
 */
public class ConnSetupResponseMessage extends BaseMessage {

    /**
     * Because this is a signed short, a size above 32767 reads back as a negative value.
     */
    private short maximumTargetMessageSize;
    private byte currentSecurityLevel;

    public ConnSetupResponseMessage() {
        super(CommandCode.CONN_SETUP_RSP);
    }

    public short getMaximumTargetMessageSize() {
        return maximumTargetMessageSize;
    }

    public byte getCurrentSecurityLevel() {
        return currentSecurityLevel;
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        // The base call reads nothing, so the short and then the byte are read from the buffer's
        // current position in this fixed order.
        super.deserializeMessage(buffer);
        maximumTargetMessageSize = buffer.readShort();
        currentSecurityLevel = buffer.readByte();
    }
}
