package com.hp.lpp.message;

/**
 * Pairs a sent message with its listener, timeout, timeout runnable and retry count, for as long
 * as the message is outstanding.
 */
public class MessageQueueItem {

	/**
	 * The value is in milliseconds: 5 * 1000 = 5000.
	 */
	public static final int DEFAULT_MESSAGE_TIMEOUT = 5 * 1000; // 5 second
																// timeout on
																// each message
	private BaseMessage message;
	private MessageListener listener;
	/**
	 * False until setMessageRun is called. A new item counts as never written.
	 */
	private boolean messageRun;
	private long timeout;
	private Runnable timeoutRunnable;
	private int retryCount;

	/**
	 * The message that was sent. The message might be sent multiple times if it
	 * times out and is issued a retry.
	 * 
	 * @param msg
	 * @param listener
	 */
	public MessageQueueItem(BaseMessage msg, MessageListener listener) {
		this.message = msg;
		this.listener = listener;
		// getTimeoutRunnable returns null until a runnable is set.
		this.timeoutRunnable = null;
		this.retryCount = 0;
		this.timeout = DEFAULT_MESSAGE_TIMEOUT;
	}

	/**
	 * The message that was sent. The message might be sent multiple times if it
	 * times out and is issued a retry.
	 * 
	 * @return
	 */
	public BaseMessage getMessage() {
		return this.message;
	}

	/**
	 * The message that was sent. The message might be sent multiple times if it
	 * times out and is issued a retry.
	 * 
	 * @param message
	 */
	public void setMessage(BaseMessage message) {
		this.message = message;
	}

	/**
	 * The listener that will be issued a message, error or retry callback.
	 * 
	 * @return
	 */
	public MessageListener getListener() {
		return this.listener;
	}

	/**
	 * The listener that will be issued a message, error or retry callback.
	 * 
	 */
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Has this message, regardless if the first message or a retry of the
	 * message been sent to the device
	 * 
	 * @return true - if the message was written at least once
	 */
	public boolean hasMessageRun() {
		return this.messageRun;
	}

	/**
	 * Has this message, regardless if the first message or a retry of the
	 * message been sent to the device
	 * 
	 */
	public void setMessageRun(boolean b) {
		this.messageRun = b;
	}

	/**
	 * The timeout runnable for the message
	 * 
	 * @return
	 */
	public Runnable getTimeoutRunnable() {
		return this.timeoutRunnable;
	}

	/**
	 * Sets the timeout runnable for the message
	 * 
	 * @param runnable
	 */
	public void setTimeoutRunnable(Runnable runnable) {
		this.timeoutRunnable = runnable;
	}

	/**
	 * Returns DEFAULT_MESSAGE_TIMEOUT, in the same unit, unless setTimeout has replaced it.
	 */
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Number of times this message has been retried
	 * 
	 * @return
	 */
	public int getRetryCount() {
		return this.retryCount;
	}

	/**
	 * Increase the retry count
	 * 
	 * @return the new retry count
	 */
	public int incrementRetryCount() {
		// The count starts at 0, so the first call returns 1.
		this.retryCount++;
		return this.retryCount;
	}
}
