/*
 * Job-color form of the allocation response: createConcreteResponse in ResAllocResponseMessage
 * builds it with the resource already known, and deserialization then reads only the color.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.Resources;
import com.hp.lpp.message.model.RgbColor;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Response for a resource allocation request for the job color.
 *
 */
public class ResAllocJobColorResponseMessage extends ResAllocResponseMessage
{
	private RgbColor mColor;
	
	public ResAllocJobColorResponseMessage(Resources res)
	{
		super(res);
	}
	
	@Override
	public void deserializeMessage(HPLPPByteBuffer data) throws DeserializeParseException
	{
		// Base deserialization is not called, so the buffer must start at the color.
		mColor = data.readColor();
	}

	public RgbColor getColor()
	{
		return mColor;
	}
}
