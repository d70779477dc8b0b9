/*
 * Reply to a system-configuration write; it carries no payload, so deserialization reads no bytes.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class WriteSystemConfigurationResponseMessage extends BaseMessage
{
	public WriteSystemConfigurationResponseMessage()
	{
		super(CommandCode.WR_SYS_CFG_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		// No data coming in response
	}
}
