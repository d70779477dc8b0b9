package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Response to Engine Message or Engine Action
 */

public class EngineMessageActionResponse extends BaseMessage {

    public EngineMessageActionResponse() {
        super(CommandCode.ENGINE_MESSAGE_ACTION_RSP);
    }

    /**
     * No fields are read from the payload.
     */
    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) {
    }

}
