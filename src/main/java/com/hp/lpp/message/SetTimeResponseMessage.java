/*
 * Reply to a set-time request; it carries no payload, so nothing is read from the buffer.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class SetTimeResponseMessage extends BaseMessage
{
	public SetTimeResponseMessage()
	{
		super(CommandCode.SET_TIME_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		// No data coming in response
	}
}
