/*
 * Serializes the non-null fields of a system configuration as attribute id and value pairs after
 * the base fields, using the same ids and value widths that ReadSystemConfigResponseMessage
 * parses. Null fields are skipped, so a configuration with one field set sends a single pair.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Write System Config Items
 * (SystemConfigAttribute)
 * 
 */
public class WriteSystemConfigRequestMessage extends RequestMessage<WriteSystemConfigurationResponseMessage> {
	private SystemConfig systemConfig;

	public WriteSystemConfigRequestMessage(SystemConfig systemConfig) {
		super(CommandCode.WR_SYS_CFG_REQ);
		this.systemConfig = systemConfig;
	}

	@Override
	public void serializeMessage(HPLPPByteBuffer data) {
		super.serializeMessage(data);

		if (systemConfig.getSleepTimer() != null) {
			data.writeByte(SystemConfigAttribute.SLEEP_TIMER.getValue());
			// Both timers go out as two-byte shorts, matching the read side.
			data.writeShort(systemConfig.getSleepTimer());
		}

		if (systemConfig.getOffTimer() != null) {
			data.writeByte(SystemConfigAttribute.OFF_TIMER.getValue());
			data.writeShort(systemConfig.getOffTimer());
		}

		if (systemConfig.getUserColor() != null) {
			data.writeByte(SystemConfigAttribute.USER_COLOR.getValue());
			data.writeRgbColor(systemConfig.getUserColor());
		}
		if (systemConfig.getPausePrinting() != null) {
			data.writeByte(SystemConfigAttribute.PAUSE_PRINTING.getValue());
			// The read side treats any nonzero byte as true, so only zero means false.
			data.writeByte(systemConfig.getPausePrinting());
		}

		if (systemConfig.getHostsThreshold() != null) {
			data.writeByte(SystemConfigAttribute.HOSTS_THRESHOLD.getValue());
			// The read side keeps these three levels as signed bytes, so a sent 0xC8 reads back as
			// -56.
			data.writeByte((byte) (0xFF & systemConfig.getHostsThreshold()));
		}

		if (systemConfig.getVolumeLevel() != null) {
			data.writeByte(SystemConfigAttribute.VOLUME_LEVEL.getValue());
			data.writeByte((byte) (0xFF & systemConfig.getVolumeLevel()));
		}

		if (systemConfig.getHapticLevel() != null) {
			data.writeByte(SystemConfigAttribute.HAPTIC_LEVEL.getValue());
			data.writeByte((byte) (0xFF & systemConfig.getHapticLevel()));
		}
	}
}
