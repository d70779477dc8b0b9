/*
 * Asks for chosen properties of one job: the body is the job ID as a short, then one byte per
 * requested field, in the order addPropertyField was called.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class ReadJobPropertyRequestMessage extends RequestMessage<ReadJobPropertyResponseMessage> {
	private short mJobId;
	private List<JobPropertyFields> mFields = new ArrayList<JobPropertyFields>();

	public ReadJobPropertyRequestMessage(short jobId) {
		super(CommandCode.RD_JOB_PROP_REQ);
		this.mJobId = jobId;
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer buf) {
		super.serializeMessage(buf);

		buf.writeShort(mJobId);

		// With no fields added only the job ID is sent; a field added twice is written twice.
		for (JobPropertyFields field : mFields)
			buf.writeByte(field.getValue());
	}

	public void addPropertyField(JobPropertyFields field) {
		mFields.add(field);
	}
}
