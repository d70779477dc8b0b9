package com.hp.lpp.message;

/**
 * Request message to receive a list of jobs IDs waiting for execution
 */

public class ListJobsRequestMessage extends RequestMessage<ListJobsResponseMessage> {
    /**
     * There is no payload; only the command code is sent.
     */
    public ListJobsRequestMessage() {
        super(CommandCode.LIST_JOBS_REQ);
    }
}
