/*
 * Builds the engine message/action request, which writes the command byte and then two ints: the
 * message id, then the action. Its reply is typed as EngineMessageActionResponse.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Message to Engine Message or Engine Action
 */

public class EngineMessageActionMessage extends RequestMessage<EngineMessageActionResponse> {

    private int engineMessageId;
    private int engineMessageAction;

    public EngineMessageActionMessage(int engineMessageId, int engineMessageAction) {
        super(CommandCode.ENGINE_MESSAGE_ACTION_REQ);
        this.engineMessageId = engineMessageId;
        this.engineMessageAction = engineMessageAction;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        // The id is written before the action; swapping these two writes would swap their meaning
        // on the wire.
        buffer.writeInt(engineMessageId);
        buffer.writeInt(engineMessageAction);
    }

}
