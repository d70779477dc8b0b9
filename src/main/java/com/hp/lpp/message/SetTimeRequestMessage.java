package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Set Time Request Message.
 * Carries a timestamp followed by an int offset.
 */

public class SetTimeRequestMessage extends RequestMessage<SetTimeResponseMessage>
{
	private long timestamp;//milliseconds time data type
	private int offset;

	public SetTimeRequestMessage(long javaTimestampUTC, int offsetMinutesUTC)
	{
		super(CommandCode.SET_TIME_REQ);
		timestamp = javaTimestampUTC;
		offset = offsetMinutesUTC;
	}

	/**
	 * Writes the timestamp, then the offset as a 4-byte int in minutes, e.g. 330 for UTC+5:30.
	 */
	@Override
	public void serializeMessage (HPLPPByteBuffer data)
	{
		super.serializeMessage(data);
		data.writeJavaTimestamp(timestamp);
		data.writeInt(offset);
	}
}
