/*
 * Request that appends an int CRC and then one timing byte to the base fields; both come from
 * setters and stay zero if never set.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class UpdateApplyRequestMessage extends RequestMessage<UpdateApplyResponseMessage>
{
	private int CRC;
	private byte timing;

	public UpdateApplyRequestMessage()
	{
		super(BaseMessage.CommandCode.UPD_APPLY_REQ);
	}

	@Override
	public void serializeMessage (HPLPPByteBuffer data)
	{
		super.serializeMessage(data);
		data.writeInt(this.CRC);
		data.writeByte(this.timing);
	}

	public void setCRC(int CRC)
	{
		this.CRC = CRC;
	}

	public void setTiming(byte timing)
	{
		this.timing = timing;
	}

}
