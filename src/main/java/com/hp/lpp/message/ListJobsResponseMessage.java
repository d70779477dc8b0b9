/*
 * Parses a list jobs reply as a sequence of short job ids, read until the buffer has nothing
 * remaining.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Reponse with the list with jobs in the queue.
 */

public class ListJobsResponseMessage extends BaseMessage {

    private List<Short> mJobIds;

    public ListJobsResponseMessage() {
        super(CommandCode.LIST_JOBS_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        // Each call builds a new list, so an empty payload gives an empty list. getJobIds returns
        // null only before deserialization.
        mJobIds = new ArrayList<>();
        while (buffer.remaining() != 0) {
            mJobIds.add(buffer.readShort());
        }
    }

    public List<Short> getJobIds() {
        return mJobIds;
    }

}
