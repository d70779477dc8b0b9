/*
 * Wraps the default Bluetooth adapter's LE scanner: each scan result is packed into a
 * BLEScannerResult holding the device, the raw advertisement bytes and the RSSI, and is passed to
 * the callback given at construction. scanBLEDevice(true) starts and scanBLEDevice(false) stops a
 * scan using one shared ScanCallback instance.
 */
package com.hp.lpp.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

public class BLEScanner
{
	private static String LOG_TAG = BLEScanner.class.getSimpleName();
	private BluetoothAdapter mBluetoothAdapter;

	public interface BLEScanCallback
	{
		public void onBLEDevice(BLEScannerResult result);
	}

	private ScanCallback scanCallback;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private final BLEScanCallback mBLEScanCallback;

	public BLEScanner(final BLEScanCallback callback)
	{
		mBLEScanCallback = callback;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// One instance is created here and kept in a field, so stopScan receives the same object
		// startScan was given and can identify that scan.
		scanCallback = new ScanCallback()
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				gotDevice(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi(), mBLEScanCallback);

			}
		};
	}

	public void scanBLEDevice(boolean start)
	{

		// With no adapter (no Bluetooth hardware), starting and stopping both do nothing.
		if (mBluetoothAdapter == null) return;
		if (start)
		{
			Log.d(LOG_TAG, "start ble scan");
			// The scanner is fetched on each call; it is null while Bluetooth is off, and the call
			// is then skipped silently.
			BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (scanner != null)
			{
				scanner.startScan(scanCallback);
			}

		}
		else
		{
			Log.d(LOG_TAG, "stop ble scan");
			BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (scanner != null)
			{
				scanner.stopScan(scanCallback);
			}
		}

	}

	private void gotDevice(BluetoothDevice device, byte[] scanRecord, int rssi, BLEScanCallback callback)
	{

		BLEScannerResult result = new BLEScannerResult.Builder().setDevice(device).setAdvData(scanRecord).setRssi(rssi).build();

		callback.onBLEDevice(result);
	}


}
