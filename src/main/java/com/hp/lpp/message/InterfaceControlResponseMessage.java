package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Used for for either BLE and BTC as confirmation that the controller was able to initiate the connection
 */

public class InterfaceControlResponseMessage extends BaseMessage {

    public InterfaceControlResponseMessage() {
        super(CommandCode.IF_CTRL_RSP);
    }

    /**
     * Nothing is read, and any payload bytes are ignored.
     */
    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
    }
}
