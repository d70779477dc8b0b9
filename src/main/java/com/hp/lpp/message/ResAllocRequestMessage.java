/*
 * Builds a resource-allocation request: the base fields, then one byte naming the resource, after
 * which subclasses such as the job-color request append their own payload.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.Resources;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Represents a request to allocate a resource.
 *
 */
public class ResAllocRequestMessage<T extends ResAllocResponseMessage> extends RequestMessage<T>
{
	private Resources mResource;

	public ResAllocRequestMessage(Resources r)
	{
		super(CommandCode.RES_ALLOC_REQ);
		mResource = r;
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer data)
	{
		super.serializeMessage(data);
		data.writeByte(mResource.getValue());
	}
}
