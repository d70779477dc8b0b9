/*
 * Request that appends the update length and type as two ints, then the UID bytes, to the base
 * fields. Setters may run in any order before serialization, and unset ints go out as zero.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class UpdateStartRequestMessage extends RequestMessage<UpdateStartResponseMessage>
{
	private int updateLength;
	private int updateType;
	private byte[] updateUID;

	public UpdateStartRequestMessage()
	{
		super(BaseMessage.CommandCode.UPD_START_REQ);
	}

	@Override
	public void serializeMessage (HPLPPByteBuffer data)
	{
		super.serializeMessage(data);
		data.writeInt(this.updateLength);
		data.writeInt(this.updateType);
		// With no UID set, the payload ends after the two ints.
		if (this.updateUID != null)
		{
			data.writeByteArray(this.updateUID);
		}
	}

	public void setUpdateLength(int updateLength)
	{
		this.updateLength = updateLength;
	}

	public void setUpdateType(int updateType)
	{
		this.updateType = updateType;
	}

	public void setUpdateUID(byte[] updateUID)
	{
		this.updateUID = updateUID;
	}
}
