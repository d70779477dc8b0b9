package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Event Notification Message
 * The event message has the following format:
 *  Short field - event type
 *  remaining bytes - event info (optional)
 */
public class TargetEventMessage extends BaseMessage
{
	private short eventCode;
	private byte[] eventInfo;

	public short getEventCode()
	{
		return eventCode;
	}

	public byte[] getEventInfo()
	{
		return eventInfo;
	}

	public TargetEventMessage()
	{
		super(CommandCode.TARGET_EVT);
	}

	/**
	 * The first two bytes are always the event code.
	 */
	@Override
	public void deserializeMessage (HPLPPByteBuffer data)
	{
		eventCode = data.readShort();
		
		// When nothing follows the code, eventInfo stays null rather than becoming an empty array.
		if (data.hasRemaining())
		{
			eventInfo = data.copyRemainingData();
		}
	}
}
