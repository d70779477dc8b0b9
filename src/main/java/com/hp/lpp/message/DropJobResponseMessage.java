/*
 * Drop job reply that carries no fields, because deserializeMessage reads nothing from the buffer.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Response of a drop Job request
 */

public class DropJobResponseMessage extends BaseMessage {

    public DropJobResponseMessage() {
        super(CommandCode.DROP_JOB_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
    }

}
