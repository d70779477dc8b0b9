/*
 * Reads a file-handle byte, then an int offset only when at least four bytes remain; a shorter
 * reply leaves the offset at zero.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class UpdateStartResponseMessage extends BaseMessage
{
	private byte fileHandle;
	private int offset;

	public UpdateStartResponseMessage()
	{
		super(CommandCode.UPD_START_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
	{
		fileHandle = data.readByte();

		if (data.remaining() >= 4)
		{
			offset = data.readInt();
		}
	}

	public byte getFileHandle()
	{
		return fileHandle;
	}

	public int getOffset()
	{
		return offset;
	}
}
