/*
 * Builds the BTC interface configuration request, whose reply is typed as
 * BTCIFConfigResponseMessage. On the wire it is the command byte followed by the BTC interface
 * code.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class BTCIFConfigRequestMessage extends RequestMessage<BTCIFConfigResponseMessage> {

    public BTCIFConfigRequestMessage() {
        super(CommandCode.IF_CONFIG_REQ);
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(BTC_INTERFACE_CODE);
    }
}
