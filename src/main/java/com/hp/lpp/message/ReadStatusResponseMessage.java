/*
 * Decodes a status reply as attribute tags, each followed by a value whose type depends on the
 * tag, read until no bytes remain. Fields use object types, so any attribute the reply omits stays
 * null and callers can tell an unreported value from zero. Several codes are turned into enums or
 * a SystemFlags wrapper as they are read, so callers never see the raw bytes.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.BatteryStatus;
import com.hp.lpp.message.model.CapStatus;
import com.hp.lpp.message.model.PrintStatus;
import com.hp.lpp.message.model.QueueStatus;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SupplyType;
import com.hp.lpp.message.model.SystemFlags;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Response message for a client's request for the current status.
 * 
 */
public class ReadStatusResponseMessage extends BaseMessage {
	private SystemFlags systemFlags;
	private PrintStatus printStatus;
	private Byte batteryLevel;
	private Byte printProgress;
	private Short currentJob;
	private BatteryStatus batteryStatus;
	private Byte currentJobCopyProgress;
	private QueueStatus queueStatus;
	private Integer numberOfHosts;
	private SupplyType supplyType;
	private Byte supplyLevel;
	private Short supplyVersion;
	private String supplySelectability;
	private CapStatus capStatus;

	public ReadStatusResponseMessage() {
		super(CommandCode.RD_STATUS_RSP);
	}

	@Override
	public void deserializeMessage(HPLPPByteBuffer buf) throws DeserializeParseException {
		// The loop stops only at zero remaining bytes; a case that reads too many or too few bytes
		// shifts every later tag and corrupts the rest of the parse.
		while (buf.remaining() > 0) {
			final byte attribute = buf.readByte();

			// Tags may come in any order, and a tag sent twice overwrites the earlier value.
			switch (StatusFields.valueOf(attribute)) {
				case SYSTEM_FLAGS:
					// SystemFlags is built from one int read here; the bits are interpreted by
					// that class.
					this.systemFlags = new SystemFlags(buf.readInt());
					break;
				case PRINT_STATUS:
					this.printStatus = PrintStatus.valueOf(buf.readByte());
					break;
				case BATTERY_LEVEL:
					this.batteryLevel = buf.readByte();
					break;
				case PRINT_PROGRESS:
					this.printProgress = buf.readByte();
					break;
				case CURRENT_JOB:
					this.currentJob = buf.readShort();
					break;
				case BATTERY_STATUS:
					this.batteryStatus = BatteryStatus.valueOf(buf.readByte());
					break;
				case QUEUE_STATUS:
					this.queueStatus = QueueStatus.valueOf(buf.readByte());
					break;
				case CURRENT_JOB_COPY_PROGRESS:
					this.currentJobCopyProgress = buf.readByte();
					break;
				case NUMBER_OF_HOSTS:
					// Kept as an Integer through readByteAsInt, unlike the other one-byte values,
					// which are stored as Byte.
					this.numberOfHosts = buf.readByteAsInt();
					break;
				case SUPPLY_TYPE:
					this.supplyType = SupplyType.valueOf(buf.readByte());
					break;
				case SUPPLY_LEVEL:
					this.supplyLevel = buf.readByte();
					break;
				case SUPPLY_VERSION:
					this.supplyVersion = buf.readShort();
					break;
				case SUPPLY_SELECTABILITY:
					// The only string attribute, so its length comes from readString's own format,
					// not from the tag.
					this.supplySelectability = buf.readString();
					break;
				case CAP_STATUS:
					this.capStatus = CapStatus.valueOf(buf.readByte());
					break;
				// A field with no case here throws, since its value width is unknown; values
				// parsed before this tag remain set on this object.
				default:
					throw new DeserializeParseException("Invalid Argument");
			}
		}
	}

	/**
	 * Each getter returns null when the reply did not include that attribute.
	 */
	public SystemFlags getSystemFlags() {
		return this.systemFlags;
	}

	public PrintStatus getPrintStatus() {
		return this.printStatus;
	}

	public Byte getBatteryLevel() {
		return this.batteryLevel;
	}

	public Byte getPrintProgress() {
		return this.printProgress;
	}

	public Short getCurrentJob() {
		return this.currentJob;
	}

	public BatteryStatus getBatteryStatus() {
		return this.batteryStatus;
	}

	public Byte getCurrentJobCopyProgress() {
		return this.currentJobCopyProgress;
	}

	public QueueStatus getQueueStatus() {
		return this.queueStatus;
	}

	public Integer getNumberOfHosts() {
		return this.numberOfHosts;
	}

	public SupplyType getSupplyType() {
		return supplyType;
	}

	public Byte getSupplyLevel() {
		return supplyLevel;
	}

	public Short getSupplyVersion() {
		return supplyVersion;
	}

	public String getSupplySelectability() {
		return supplySelectability;
	}

	public CapStatus getCapStatus() {
		return this.capStatus;
	}
}
