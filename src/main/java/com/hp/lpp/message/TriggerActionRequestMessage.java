/*
 * Request that sends one short action identifier after the base fields. The enum constructor
 * unwraps the identifier's value and delegates, so both constructors produce the same bytes for
 * the same identifier.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Main Trigger an action request message
 */
public class TriggerActionRequestMessage extends RequestMessage<TriggerActionResponseMessage>
{
	private short actionIdentifier;

	public TriggerActionRequestMessage(TriggerActionIdentifier trigActId)
	{
		this(trigActId.getValue());
	}

	public TriggerActionRequestMessage(short trigActId)
	{
		super(BaseMessage.CommandCode.TRIGGER_ACTION_REQ);
		this.actionIdentifier = trigActId;
	}

	@Override
	public void serializeMessage (HPLPPByteBuffer data)
	{
		super.serializeMessage(data);
		data.writeShort(actionIdentifier);
	}
}
