/*
 * Decodes a compact device record from an advertisement's service data entry tagged with a fixed
 * 128-bit UUID. The payload holds a super model short, a flags short and an optional sub model of
 * two bytes, one byte or none. Records are built only through parseAdvertisementData, and the is…
 * methods test single bits of the flags.
 */
package com.hp.lpp.scan;

import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.UUID;

public class HPLPPAdRecord
{

	/**
	 * Two shorts, super model and flags, make the shortest accepted payload.
	 */
	private static final int MIN_ATTRIBUTE_LENGTH = 4;

	private static final UUID HPLPP_UUID = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
	private Short superModel;
	private Short flags;
	private Short subModel;

	public static HPLPPAdRecord parseAdvertisementData(BLEScannerResult result)
	{

		// This holds the bytes after the UUID, or null when there is no service data entry or it
		// carries another UUID.
		byte[] data = result.getGAPServiceData(HPLPP_UUID);
		if (data != null)
		{
			if (data.length >= MIN_ATTRIBUTE_LENGTH)
			{
				HPLPPByteBuffer buffer = new HPLPPByteBuffer(data);
				short superModel = buffer.readShort();
				short flags = buffer.readShort();
				// Trace of payload lengths: with 6 bytes the sub model is a short, with 5 it is a
				// single byte widened to short, and with 4 it stays 0.
				short subModel = 0;
				if(buffer.remaining() >= 2) {
					subModel = buffer.readShort();
				} else if (buffer.remaining() >= 1) {
					subModel = buffer.readByte();
				}
				return new HPLPPAdRecord(superModel, flags, subModel);
			}
		}
		return null;
	}

	/**
	 * Bits 0, 1 and 2 of flags; for example flags 0x5 means owned and accepting connections but
	 * not publicly available.
	 */
	private static final short OWNED_MASK = 0x1;
	private static final short PUBLICLY_AVAILABLE_MASK = 0x2;
	private static final short ACCEPTING_CONNECTIONS_MASK = 0x4;

	private HPLPPAdRecord(Short superModel, Short flags, Short subModel) {
		this.superModel = superModel;
		this.subModel = subModel;
		this.flags = flags;
	}

	private HPLPPAdRecord(Short superModel, Short flags) {
		this(superModel, flags, null);
	}

	public Short getSubModel() {
		return this.subModel;
	}

	public Short getSuperModel() {
		return this.superModel;
	}

	public Short getFlags() {
		return this.flags;
	}

	public boolean isOwned() {
		return (this.flags & OWNED_MASK) != 0;
	}

	public boolean isPubliclyAvailable() {
		return (this.flags & PUBLICLY_AVAILABLE_MASK) != 0;
	}

	public boolean isAcceptingConnections() {
		return (this.flags & ACCEPTING_CONNECTIONS_MASK) != 0;
	}

}
