/*
 * Reply to an update-apply request; it has no payload, so deserialization consumes nothing.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class UpdateApplyResponseMessage extends BaseMessage
{
	public UpdateApplyResponseMessage()
	{
		super(CommandCode.UPD_APPLY_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		// No data coming in response
	}
}
