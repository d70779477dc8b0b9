/*
 * Reply to a system-attribute write; it carries no payload, so deserialization reads no bytes.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class WriteSystemAttributeResponseMessage extends BaseMessage
{
	public WriteSystemAttributeResponseMessage()
	{
		super(CommandCode.WR_SYS_ATT_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		// No data coming in response
	}
}
