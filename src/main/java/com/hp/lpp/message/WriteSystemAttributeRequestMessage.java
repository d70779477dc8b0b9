/*
 * Serializes the non-null fields of a system attribute as tag and value pairs after the base
 * fields, in a fixed order: custom name, security mode, setup, region relock key. A null field is
 * omitted entirely, so an attribute with nothing set sends only the base fields.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.util.HPLPPByteBuffer;

public class WriteSystemAttributeRequestMessage extends RequestMessage<WriteSystemAttributeResponseMessage>
{
	private SystemAttribute systemAttribute;

	public WriteSystemAttributeRequestMessage(SystemAttribute systemAttribute)
	{
		super(CommandCode.WR_SYS_ATT_REQ);
		this.systemAttribute = systemAttribute;
	}

	@Override
	public void serializeMessage (HPLPPByteBuffer data)
	{
		super.serializeMessage(data);

		if (systemAttribute.getCustomName() != null)
		{
			data.writeByte(SystemAttributeFields.CUSTOM_NAME.getValue());
			data.writeStringVariableLength(systemAttribute.getCustomName());
		}

		if (systemAttribute.getSecurityMode() != null)
		{
			data.writeByte(SystemAttributeFields.SECURITY_MODE.getValue());
			data.writeByte(systemAttribute.getSecurityMode().getValue());
		}

		if (systemAttribute.getSetup() != null)
		{
			data.writeByte(SystemAttributeFields.SETUP.getValue());
			// The mask keeps only the low eight bits of the setup value for the single byte sent.
			data.writeByte((byte)(0xFF & systemAttribute.getSetup()));
		}

		if (systemAttribute.getRegionRelockKey() != null)
		{
			data.writeByte(SystemAttributeFields.REGION_RELOCK_KEY.getValue());
			data.writeStringVariableLength(systemAttribute.getRegionRelockKey());
		}
	}
}
