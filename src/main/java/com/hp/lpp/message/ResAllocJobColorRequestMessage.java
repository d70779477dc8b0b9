package com.hp.lpp.message;

import com.hp.lpp.message.model.Resources;
import com.hp.lpp.message.model.RgbColor;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Used to request a job color resource allocation.
 *
 */
public class ResAllocJobColorRequestMessage extends ResAllocRequestMessage<ResAllocJobColorResponseMessage>
{
	private RgbColor mColor;

	public ResAllocJobColorRequestMessage()
	{
		super(Resources.JOB_COLOR);
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer data) {
		super.serializeMessage(data);
		
		// The color is optional. When it is unset, the payload ends after the resource byte
		// written by the superclass.
		if(mColor != null)
		{
			data.writeRgbColor(mColor);
		}
	}

	public RgbColor getColor()
	{
		return mColor;
	}

	/**
	 * Set the job color to request.
	 */
	public void setColor(RgbColor color)
	{
		mColor = color;
	}
}
