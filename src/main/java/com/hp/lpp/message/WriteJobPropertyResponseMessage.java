/*
 * Reply to a job-property write; it carries no payload, so deserialization reads no bytes.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class WriteJobPropertyResponseMessage extends BaseMessage
{
	public WriteJobPropertyResponseMessage()
	{
		super(CommandCode.WR_JOB_PROP_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		// No data coming in response
	}
}
