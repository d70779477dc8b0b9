package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Main Trigger an action response message
 */
public class TriggerActionResponseMessage extends BaseMessage
{
	public TriggerActionResponseMessage()
	{
		super(CommandCode.TRIGGER_ACTION_RSP);
	}

	/**
	 * Acknowledgement only; any bytes left in the buffer are not read.
	 */
	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		// No data coming in response
	}
}
