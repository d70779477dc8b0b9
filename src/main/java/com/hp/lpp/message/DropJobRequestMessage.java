/*
 * Serializes a drop job request as the command byte followed by the short job id given at
 * construction.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Drops a Job from the queue
 */
public class DropJobRequestMessage
        extends RequestMessage<DropJobResponseMessage> {

    /**
     * A short, the same type as the ids ListJobsResponseMessage reads.
     */
    private short mJobId;

    public DropJobRequestMessage(short jobId) {
        super(CommandCode.DROP_JOB_REQ);
        mJobId = jobId;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeShort(mJobId);
    }

}
