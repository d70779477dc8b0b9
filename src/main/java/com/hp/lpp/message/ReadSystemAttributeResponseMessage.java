/*
 * Decodes a system-attribute reply as tag-value pairs read until the buffer is empty. Each tag
 * picks a reader for a string, short, UUID, MAC address, timestamp or single byte, and the value
 * lands in a nullable field. Attributes the device did not send therefore stay null, and a tag
 * repeated in one reply overwrites its earlier value.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.SecurityMode;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.UUID;

/**
 * Response message for a client's read system attribute request.
 * 
 */
public class ReadSystemAttributeResponseMessage extends BaseMessage {
	private String softwareVersion;
	private Short protocolVersion;
	private String immutableName;
	private String customName;
	private String serialNumber;
	private UUID deviceId;
	private SecurityMode securityMode;
	private Short featureSetVersion;
	private Short deviceSuperModel;
	private Short deviceSubModel;
	private String deviceBluetoothMacAddress;
	private String hardwareVersion;
	private Long bornOnDate;
	private Byte setup;
	private String regionRelockKey;

	public ReadSystemAttributeResponseMessage() {
		super(CommandCode.RD_SYS_ATT_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer buf) throws DeserializeParseException {
		while (buf.remaining() > 0) {
			// The tag is resolved before the switch so that a null result can be reported as
			// DeserializeParseException; switching on a null enum would throw NullPointerException
			// instead.
			final SystemAttributeFields attribute = SystemAttributeFields.valueOf(buf.readByte());
			if (attribute == null) {
				throw new DeserializeParseException("Invalid Argument");
			}
			// Each case must consume exactly its value, since the next byte is read as the
			// following tag.
			switch (attribute) {
				case SOFTWARE_VERSION:
					this.softwareVersion = buf.readString();
					break;
				case PROTOCOL_VERSION:
					this.protocolVersion = buf.readShort();
					break;
				case IMMUTABLE_NAME:
					this.immutableName = buf.readString();
					break;
				case CUSTOM_NAME:
					this.customName = buf.readString();
					break;
				case SERIAL_NUMBER:
					this.serialNumber = buf.readString();
					break;
				case DEVICE_ID:
					this.deviceId = buf.readUUID();
					break;
				case SECURITY_MODE:
					this.securityMode = SecurityMode.valueOf(buf.readByte());
					break;
				case FEATURE_SET_VERSION:
					this.featureSetVersion = buf.readShort();
					break;
				case DEVICE_SUPER_MODEL:
					this.deviceSuperModel = buf.readShort();
					break;
				case DEVICE_SUB_MODEL:
					this.deviceSubModel = buf.readShort();
					break;
				case BLUETOOTH_MAC_ADDRESS:
					this.deviceBluetoothMacAddress = buf.readMacAddress();
					break;
				case HARDWARE_VERSION:
					this.hardwareVersion = buf.readString();
					break;
				case BORN_ON_DATE:
					// Stored as a Long from readJavaTimestamp, the same reader used for job
					// submission times.
					this.bornOnDate = buf.readJavaTimestamp();
					break;
				case SETUP:
					this.setup = buf.readByte();
					break;
				case REGION_RELOCK_KEY:
					this.regionRelockKey = buf.readString();
					break;
				// A code that maps to a field with no case here still throws, because its value
				// width is unknown; attributes parsed before it remain set.
				default:
					throw new DeserializeParseException("Invalid Argument");
			}
		}
	}

	/**
	 * These getters return null for any attribute missing from the reply.
	 */
	public Short getDeviceSubModel() {
		return deviceSubModel;
	}

	public Short getDeviceSuperModel() {
		return deviceSuperModel;
	}

	public Short getFeatureSetVersion() {
		return featureSetVersion;
	}

	public SecurityMode getSecurityMode() {
		return securityMode;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public Short getProtocolVersion() {
		return protocolVersion;
	}

	public String getImmutableName() {
		return immutableName;
	}

	public String getCustomName() {
		return customName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public UUID getDeviceId() {
		return deviceId;
	}

	public String getDeviceBluetoothMacAddress() {
		return deviceBluetoothMacAddress;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public Long getBornOnDate() {
		return bornOnDate;
	}

	public Byte getSetup() {
		return setup;
	}

	public String getRegionRelockKey() {
		return this.regionRelockKey;
	}
}
