/*
 * Requests chosen system attributes: after what RequestMessage.serializeMessage writes, it appends
 * each added SystemAttributeFields code as one byte, in insertion order with duplicates kept.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Request message for requesting for one or more of the system attributes.
 * 
 */
public class ReadSystemAttributeRequestMessage extends RequestMessage<ReadSystemAttributeResponseMessage> {
	/**
	 * Starts empty in the constructor; if nothing is added, only the superclass output is sent.
	 */
	private List<SystemAttributeFields> attributes;

	public ReadSystemAttributeRequestMessage() {
		super(CommandCode.RD_SYS_ATT_REQ);
		this.attributes = new ArrayList<SystemAttributeFields>();
	}

	public void addAttribute(SystemAttributeFields attribute) {
		this.attributes.add(attribute);
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer buf) {
		super.serializeMessage(buf);
		for (int i = 0; i < this.attributes.size(); i++) {
			buf.writeByte(this.attributes.get(i).getValue());
		}
	}
}
