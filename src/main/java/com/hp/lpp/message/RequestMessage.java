package com.hp.lpp.message;

/**
 * Declaration of BaseMessage subtype that expects a response from the printer. Do not instantiate this class directly (use a subtype of this class).
 * @param <ResponseType> The valid BaseMessage subtype that is a response to this request.
 */
public class RequestMessage<ResponseType extends BaseMessage> extends BaseMessage
{
	protected RequestMessage(CommandCode commandCode)
	{
		super(commandCode);
	}
	
	/**
	 * Pairs this request with a listener typed to its response, so the reply reaches onResponse as
	 * ResponseType.
	 */
	public MessageQueueItem createQueueItem(RequestListener<ResponseType> responseHandler)
	{
		return new MessageQueueItem(this, responseHandler);
	}
}
