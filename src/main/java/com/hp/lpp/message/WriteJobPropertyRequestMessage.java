/*
 * Serializes one job property after the base fields: the job id, the copy count, then each
 * optional field that is non-null. Every field but the id is a one-byte tag followed by its value,
 * so the receiver can tell which optional fields are present. The property must be non-null when
 * serialization runs, as it is dereferenced here.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Write All Job Property command The Job Properties and its fields are passed into the write method of the request message.
 */
public class WriteJobPropertyRequestMessage extends RequestMessage<WriteJobPropertyResponseMessage>
{
	private JobProperty jobProperty;

	public WriteJobPropertyRequestMessage(JobProperty jobProperty)
	{
		super(CommandCode.WR_JOB_PROP_REQ);
		this.jobProperty = jobProperty;
	}

	@Override
	public void serializeMessage (HPLPPByteBuffer data)
	{
		super.serializeMessage(data);
		// The job id leads untagged, as a short.
		data.writeShort(jobProperty.getJobID());
		// The copy count is always sent, as a tag byte then one value byte.
		data.writeByte(JobPropertyFields.NUM_COPIES.getValue());
		data.writeByte(jobProperty.getNumCopies());
		if (jobProperty.getRgbColor() != null)
		{
			data.writeByte(JobPropertyFields.JOB_COLOR_LABEL.getValue());
			data.writeRgbColor(jobProperty.getRgbColor());
		}
		if (jobProperty.getJobName() != null)
		{
			data.writeByte(JobPropertyFields.JOB_NAME.getValue());
			data.writeStringVariableLength(jobProperty.getJobName());
		}
		if (jobProperty.getTimestamp() != null)
		{
			data.writeByte(JobPropertyFields.SUBMISSION_TIME.getValue());
			data.writeJavaTimestamp(jobProperty.getTimestamp());
		}
		if (jobProperty.getAuxiliaryURL() != null)
		{
			data.writeByte(JobPropertyFields.AUXILIARY_URL.getValue());
			data.writeStringVariableLength(jobProperty.getAuxiliaryURL());
		}

		// Variations
		if (jobProperty.getJobDirection() != null)
		{
			// Each variation field goes out as its tag byte plus a four-byte int; for example, a
			// job with only loops set adds five bytes here.
			data.writeByte(JobPropertyFields.JOB_DIRECTION.getValue());
			data.writeInt(jobProperty.getJobDirection());
		}
		if (jobProperty.getLoopMode() != null)
		{
			data.writeByte(JobPropertyFields.LOOP_MODE.getValue());
			data.writeInt(jobProperty.getLoopMode());
		}

		if (jobProperty.getLoops() != null)
		{
			data.writeByte(JobPropertyFields.LOOPS.getValue());
			data.writeInt(jobProperty.getLoops());
		}

		if (jobProperty.getIntensity() != null)
		{
			data.writeByte(JobPropertyFields.INTENSITY.getValue());
			data.writeInt(jobProperty.getIntensity());
		}
	}
}
