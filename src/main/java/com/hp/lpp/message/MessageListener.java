package com.hp.lpp.message;

/**
 *	MessageListener is the callback interface to receive message responses.
 *
 */
public interface MessageListener {
	/**
	 * This method is invoked when a message is received.
	 * 
	 * @param message the message received
	 */
	void onData(BaseMessage message);
	
	/**
	 * This method is invoked when an error is received.
	 * 
	 * @param err the error received
	 */
	void onError(Exception err);
}
