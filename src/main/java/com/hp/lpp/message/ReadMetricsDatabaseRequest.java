/*
 * Requests one page of a metrics dataset: the body is a dataset byte and a short iterator, the
 * same width as the next-iterator short in ReadMetricsDatabaseResponse.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class ReadMetricsDatabaseRequest extends RequestMessage<ReadMetricsDatabaseResponse> {

	public static final short INITIAL_ITERATOR = 0x0000;
	private byte mDataset;
	private short mIterator;

	public ReadMetricsDatabaseRequest() {
		super(CommandCode.RD_METRICS_DB_REQ);
	}

	public void setDataset(byte mDataset) {
		this.mDataset = mDataset;
	}

	public void setIterator(short mIterator) {
		this.mIterator = mIterator;
	}

	/**
	 * Chains to the no-argument constructor so the command code is set before the two fields.
	 */
	public ReadMetricsDatabaseRequest(byte dataset, short iterator) {
		this();
		this.mDataset = dataset;
		this.mIterator = iterator;
	}

	/**
	 * Starts at INITIAL_ITERATOR, which is zero.
	 */
	public ReadMetricsDatabaseRequest(byte dataset) {
		this(dataset, INITIAL_ITERATOR);
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer buf) {
		super.serializeMessage(buf);
		buf.writeByte(this.mDataset);
		buf.writeShort(this.mIterator);
	}
}
