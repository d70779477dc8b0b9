/*
 * Requests chosen status fields: after what RequestMessage.serializeMessage writes, each added
 * StatusFields code goes out as one byte in insertion order.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class ReadStatusRequestMessage extends RequestMessage<ReadStatusResponseMessage> {
	private List<StatusFields> attributes;

	public ReadStatusRequestMessage() {
		super(CommandCode.RD_STATUS_REQ);
		this.attributes = new ArrayList<StatusFields>();
	}

	public void addAttribute(StatusFields attribute) {
		this.attributes.add(attribute);
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer buf) {
		super.serializeMessage(buf);
		// An empty list sends nothing beyond the superclass output; duplicates are written again.
		for (int i = 0; i < this.attributes.size(); i++) {
			buf.writeByte(this.attributes.get(i).getValue());
		}
	}
}
