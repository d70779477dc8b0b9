/*
 * Requests chosen system configuration attributes: after what RequestMessage.serializeMessage
 * writes, one byte per SystemConfigAttribute value is appended in the order added.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class ReadSystemConfigRequestMessage extends RequestMessage<ReadSystemConfigResponseMessage> {
	private List<SystemConfigAttribute> attributes;

	public ReadSystemConfigRequestMessage() {
		super(CommandCode.RD_SYS_CFG_REQ);
		this.attributes = new ArrayList<SystemConfigAttribute>();
	}

	public void addAttribute(SystemConfigAttribute attribute) {
		this.attributes.add(attribute);
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer buf) {
		super.serializeMessage(buf);
		// An empty list adds nothing after the superclass output, and an attribute added twice is
		// written twice.
		for (int i = 0; i < this.attributes.size(); i++) {
			buf.writeByte(this.attributes.get(i).getValue());
		}
	}
}
