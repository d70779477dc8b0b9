/*
 * Decodes a job-property reply into one JobProperty: a short job ID, then tag-value pairs until
 * the buffer runs out, where each tag decides the type of the value that follows.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.util.HPLPPByteBuffer;

public class ReadJobPropertyResponseMessage extends BaseMessage {

	private JobProperty mProperties = new JobProperty();

	public ReadJobPropertyResponseMessage() {
		super(CommandCode.RD_JOB_PROP_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer buf) throws DeserializeParseException {
		byte tag;
		// The job ID carries no tag and must be read before the loop, or its bytes would be taken
		// as tags.
		short jobID = buf.readShort();
		this.mProperties.setJobID(jobID);
		// Each case must read exactly its value, because the next byte is read as a tag; a tag
		// sent twice overwrites the earlier value.
		while (buf.hasRemaining()) {
			tag = buf.readByte();
			switch (JobPropertyFields.valueOf(tag)) {
				case JOB_NAME:
					this.mProperties.setJobName(buf.readString());
					break;
				case JOB_COLOR_LABEL:
					this.mProperties.setRgbColor(buf.readColor());
					break;
				case NUM_COPIES:
					this.mProperties.setNumCopies(buf.readByte());
					break;
				case SUBMISSION_TIME:
					this.mProperties.setTimestamp(buf.readJavaTimestamp());
					break;
				case AUXILIARY_URL:
					this.mProperties.setAuxiliaryURL(buf.readString());
					break;
				case JOB_DIRECTION:
					this.mProperties.setJobDirection(buf.readInt());
					break;
				case LOOP_MODE:
					this.mProperties.setLoopMode(buf.readInt());
					break;
				case LOOPS:
					this.mProperties.setLoops(buf.readInt());
					break;
				case INTENSITY:
					this.mProperties.setIntensity(buf.readInt());
					break;
				// A field with no case here throws, because the width of its value is unknown and
				// the pairs after it cannot be found; properties read before it stay set.
				default:
					throw new DeserializeParseException("Invalid Argument");

			}
		}
	}

	public JobProperty getProperties() {
		return mProperties;
	}
}
