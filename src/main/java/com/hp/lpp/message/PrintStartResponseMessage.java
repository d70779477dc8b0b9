/*
 * Decodes the print-start reply, which holds a file handle byte followed by a short job ID.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class PrintStartResponseMessage extends BaseMessage {
	private short jobID;
	private byte fileHandle;

	public PrintStartResponseMessage() {
		super(CommandCode.PRINT_START_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer buf) {
		// The handle comes before the job ID on the wire; swapping these reads would give both
		// fields wrong values.
		this.fileHandle = buf.readByte();
		this.jobID = buf.readShort();
	}

	public short getJobID() {
		return jobID;
	}

	public byte getFileHandle() {
		return fileHandle;
	}
}
