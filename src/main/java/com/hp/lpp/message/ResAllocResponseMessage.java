package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.Resources;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Represents an allocation response of some type from the printer.
 *
 */
public class ResAllocResponseMessage extends BaseMessage
{
	private Resources mResource;

	public ResAllocResponseMessage() {
		super(CommandCode.RES_ALLOC_RSP);
	}
	
	protected ResAllocResponseMessage(Resources res) {
		this();
		mResource = res;
	}
	
	/**
	 * The resource byte follows the base fields and decides which concrete response
	 * createConcreteResponse builds.
	 */
	@Override
	public void deserializeMessage(HPLPPByteBuffer data) throws DeserializeParseException
	{
		super.deserializeMessage(data);
		mResource = Resources.valueOf(data.readByte());
	}

	public Resources getResource() {
		return mResource;
	}

	/**
	 * Creates the resource-specific response for the allocated resource, or null if there is none.
	 */
	public ResAllocResponseMessage createConcreteResponse()
	{
		ResAllocResponseMessage retVal = null;

		// mResource must be set first, because switching on a null enum throws
		// NullPointerException. Any resource other than JOB_COLOR yields null.
		switch (mResource)
		{
		case JOB_COLOR:
			retVal = new ResAllocJobColorResponseMessage(mResource);
			break;
		default:
			retVal = null;
		}

		return retVal;
	}
}
