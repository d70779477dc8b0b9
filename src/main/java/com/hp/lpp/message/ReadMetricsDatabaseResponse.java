/*
 * Decodes a metrics-database reply: a dataset byte, a short next-iterator, then all remaining
 * bytes copied as key data, so that copy must stay the last read.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

public class ReadMetricsDatabaseResponse extends BaseMessage {
	private byte mDataset;
	private short mNextIterator;
	private byte[] mKeyData;

	public ReadMetricsDatabaseResponse() {
		super(CommandCode.RD_METRICS_DB_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer buf) throws DeserializeParseException {
		this.mDataset = buf.readByte();
		this.mNextIterator = buf.readShort();
		this.mKeyData = buf.copyRemainingData();
	}

	public byte getDataset() {
		return this.mDataset;
	}

	public short getNextIterator() {
		return this.mNextIterator;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this message's data.
	 */
	public byte[] getKeyData() {
		return this.mKeyData;
	}
}
