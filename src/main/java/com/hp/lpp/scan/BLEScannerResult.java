package com.hp.lpp.scan;

import android.bluetooth.BluetoothDevice;

import com.hp.lpp.util.HPLPPByteBuffer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

public class BLEScannerResult
{

	private static final int GAP_COMPLETE_LOCAL_NAME = 0x9;
	private static final int GAP_SHORTENED_LOCAL_NAME = 0x8;
	private static final int GAP_SERVICE_DATA_FIELD = 0x21;
	private static final int GAP_SERVICE_UUID_COMPLETE_128_FIELD = 0x7;

	private static final int UUID_LENGTH = 16;


	private BluetoothDevice mDevice;
	private byte[] mAdvData;
	private int mRssi;

	public static class Builder
	{
		private BLEScannerResult mPrototype = new BLEScannerResult();

		public Builder setDevice(BluetoothDevice device)
		{
			mPrototype.mDevice = device;
			return this;
		}

		public Builder setAdvData(byte[] advData)
		{
			mPrototype.mAdvData = advData;
			return this;
		}

		public Builder setRssi(int rssi)
		{
			mPrototype.mRssi = rssi;
			return this;
		}

		public BLEScannerResult build()
		{
			return mPrototype;
		}

	}

	private BLEScannerResult()
	{        //empty constructor enforced
	}

	public BluetoothDevice getDevice()
	{
		return mDevice;
	}

	public byte[] getAdvData()
	{
		return mAdvData;
	}

	public int getRSSI()
	{
		return mRssi;
	}

	public String getAdvName()
	{

		String name = null;

		byte[] rawName = parseAdRecord(mAdvData, GAP_COMPLETE_LOCAL_NAME); // Complete name

		if (rawName != null)
		{
			try
			{
				name = new String(rawName, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				//should never happen: weird
			}
		}

		if (name == null)
		{
			rawName = parseAdRecord(mAdvData, GAP_SHORTENED_LOCAL_NAME); // Shortened name

			if (rawName != null)
			{
				try
				{
					name = new String(rawName, "UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					//should never happen: weird
				}
			}
		}
		return name;

	}

	private byte[] parseAdRecord(byte[] scanRecord, int typeToFind)
	{
		// byte adLength is the length of the ad found at index 0, the byte at index 1 is the type of field
		//int adType is the type of group found of last read adLength

		int byteIndex = 0;

		while (byteIndex < scanRecord.length)
		{
			//first Byte is the AD length based on the AD specification
			int adLength = scanRecord[byteIndex++] & 0xFF;

			if (adLength == 0)
			{
				break;
			}

			//the AD structure (type and data) must fit inside the record
			if (byteIndex + adLength > scanRecord.length)
			{
				break;
			}

			//second Byte is the AD type
			int adType = scanRecord[byteIndex++];

			if (adType == 0)
			{
				break;
			}

			//the rest of the field is a byte array of all the adLength at the index
			byte[] adValue = Arrays.copyOfRange(scanRecord, byteIndex, byteIndex + adLength - 1);

			if (adType == typeToFind)
			{
				return adValue;
			}

			//increase the index to reset the adLength
			byteIndex += adLength - 1;
		}
		return null;
	}

	public byte[] getGAPServiceData(UUID uuid)
	{

		byte[] data = parseAdRecord(mAdvData, GAP_SERVICE_DATA_FIELD);

		if (data != null)
		{

			HPLPPByteBuffer buffer = new HPLPPByteBuffer(data);

			if (buffer.remaining() >= UUID_LENGTH && buffer.readUUID().equals(uuid))
			{
				return buffer.copyRemainingData();
			}
			else
			{
				return null;
			}
		}

		return null;

	}

	public boolean hasServiceUUI128Entry(UUID uuid)
	{

		byte[] data = parseAdRecord(mAdvData, GAP_SERVICE_UUID_COMPLETE_128_FIELD);

		if (data != null)
		{

			HPLPPByteBuffer buffer = new HPLPPByteBuffer(data);

			while (buffer.remaining() >= UUID_LENGTH)
			{

				if (buffer.readUUID().equals(uuid))
				{
					return true;
				}
			}
		}
		return false;
	}


}
