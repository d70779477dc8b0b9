/*
 * Parses a file-handle byte followed by a format byte that VirtualReport.Format.fromValue maps to
 * a format; a null result aborts parsing with an exception.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.util.HPLPPByteBuffer;

public class VirtualReportResponseMessage extends BaseMessage {

	private byte mFileHandle;
	private VirtualReport.Format mFormat;

	public VirtualReportResponseMessage() {
		super(CommandCode.VIRTUAL_REPORT_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer data)
			throws DeserializeParseException {
		mFileHandle = data.readByte();
		mFormat = VirtualReport.Format.fromValue(data.readByte());

		// The file handle is already stored when this throws.
		if (mFormat == null) {
			throw new DeserializeParseException("Got invalid virtual report format");
		}
	}

	public byte getFileHandle() {
		return mFileHandle;
	}

	public VirtualReport.Format getFormat() {
		return mFormat;
	}
}
