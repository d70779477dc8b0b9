/*
 * Request that appends the report id, fixed at construction, as a short after the base fields;
 * getReportId returns that same id.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class VirtualReportRequestMessage extends RequestMessage<VirtualReportResponseMessage> {

	private short mReportId;

	public VirtualReportRequestMessage(short reportId) {
		super(CommandCode.VIRTUAL_REPORT_REQ);
		mReportId = reportId;
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer data) {
		super.serializeMessage(data);
		data.writeShort(mReportId);
	}

	public short getReportId() {
		return mReportId;
	}
}
