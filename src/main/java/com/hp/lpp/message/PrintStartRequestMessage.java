/*
 * Builds the print-start request by appending two values after whatever
 * RequestMessage.serializeMessage writes: a file type byte and an int file length.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class PrintStartRequestMessage extends RequestMessage<PrintStartResponseMessage> {

	private byte fileType;
	private int fileLength;

	public PrintStartRequestMessage() {
		super(CommandCode.PRINT_START_REQ);
		this.fileType = 1;
	}

	/**
	 * Takes no argument and sets the type back to 1, the same value the constructor sets, so the
	 * file type sent is always 1.
	 */
	public void setFileType() {
		this.fileType = 1;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer buf) {
		super.serializeMessage(buf);
		buf.writeByte(this.fileType);
		buf.writeInt(this.fileLength);
	}
}
