package com.hp.lpp.message;

/**
 * Listener for the response to a request sent to the printer.
 * When the response arrives, your onResponse method will be called.
 * A response of an unexpected type is reported through onError.
 */
public abstract class RequestListener<ResponseType extends BaseMessage> implements MessageListener
{
	/**
	 * Delivers a received message to this listener as the typed response.
	 */
	@Override
	public void onData(BaseMessage messageReceived)
	{
		// Any ClassCastException raised while onResponse runs, including one from the listener's
		// own code, is passed to onError.
		try 
		{
			onResponse ((ResponseType)messageReceived);
		} 
		catch (ClassCastException e)
		{
			onError(e);
		}
	}

	public abstract void onResponse(ResponseType response);
}
