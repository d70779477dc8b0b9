/*
 * Scans for Bluetooth LE devices and keeps those whose advertisement carries the super model held
 * in hpSuperModel. startScan stores a DeviceChangeCallback, clears the known devices and starts
 * the scanner built by setupScanner. Each matching result goes to addDevice, which removes
 * duplicates by address and sends the whole list as JSON to the callback. stopScan and destroy
 * call onStop and drop the callback, and discoveredDeviceByIdentifier looks up a kept device by
 * address.
 */
package leda;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ListView;

import com.hp.lpp.scan.BLEScanner;
import com.hp.lpp.scan.BLEScannerResult;
import com.hp.lpp.scan.HPLPPAdRecord;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceScanner {
    private ListView listView;
    /**
     * The list keeps discovery order for the JSON output and lookups, while the map, keyed by
     * address, only detects duplicates; startScan clears both together.
     */
    private ArrayList<BluetoothDevice> mBTDevicesArrayList;
    private HashMap<String, BluetoothDevice> mBTDevicesHashMap;
    private BLEScanner mBTLeScanner;
    private DeviceChangeCallback callback;
    private PackageManager packageManager;
    public static final int REQUEST_ENABLE_BT = 1;
    private static final int LOCATION_PERMISSION_CODE = 100;
    private final String mTag = "PrinterPlugin";
    private static final int hpSuperModel = 19944;

    public interface DeviceChangeCallback {
        public void onChange(JSONArray device);
        public void onStop();
    }

    // TODO: move logic into here, we're operating like a singleton.
    public DeviceScanner(PackageManager packageManager) {
        initialize(packageManager);
    }

    protected void initialize(PackageManager packageManager) {
        mBTDevicesHashMap = new HashMap<>();
        mBTDevicesArrayList = new ArrayList<>();
        this.packageManager = packageManager;
        setupScanner();
    }

    public void setupScanner() {
        BLEScanner.BLEScanCallback callback = new BLEScanner.BLEScanCallback() {
            @Override
            public void onBLEDevice(BLEScannerResult result) {
                BluetoothDevice newDevice = result.getDevice();
                HPLPPAdRecord adRecord = HPLPPAdRecord.parseAdvertisementData(result);

                // Only keep devices advertising the expected HP super model
                Short superModel = (adRecord != null) ? adRecord.getSuperModel() : 0;
                if(superModel == hpSuperModel) {
                    addDevice(newDevice);
                }
            }
        };
        mBTLeScanner = new BLEScanner(callback);
    }

    public void destroy() {
        // TODO: discriminate callback interruption/unsubscribe
        if(this.callback != null) {
            // Unlike stopScan, this does not stop the scanner itself.
            this.callback.onStop();
        }
        this.callback = null;
    }

    public BluetoothDevice discoveredDeviceByIdentifier(String identifier) {
        BluetoothDevice returnDevice = null;
        // Linear search by address; it returns the first match, or null when no kept device has
        // that address.
        for(int i = 0; i < mBTDevicesArrayList.size(); i++) {
            BluetoothDevice currentDevice = mBTDevicesArrayList.get(i);
            if(currentDevice.getAddress().equals(identifier)) {
                returnDevice = currentDevice;
                break;
            }
        }
        return returnDevice;
    }

    public JSONArray devicesToJSONArray() throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mBTDevicesArrayList.size(); i++) {
            JSONObject returnObject = deviceToJSONObject(i);
            jsonArray.put(returnObject);
        }
        return jsonArray;
    }

    public JSONObject deviceToJSONObject(int i) throws JSONException {
        JSONObject returnObject = new JSONObject();
        // The index must be within the list, because get throws for an index out of range before
        // the null check is reached.
        BluetoothDevice mDevice = mBTDevicesArrayList.get(i);
        if(mDevice == null){
            return null;
        }
        // lastSeen is the time of serialization, not of discovery, so every entry gets the same
        // current time on each call.
        java.sql.Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        returnObject.put("name", mDevice.getName());
        returnObject.put("address", mDevice.getAddress());
        // The address doubles as the identifier, the value DeviceController's
        // targetDeviceByAddress takes.
        returnObject.put("identifier", mDevice.getAddress());
        returnObject.put("lastSeen", timestamp.toString());
        returnObject.put("isAcceptingConnections", true);
        return returnObject;
    }

    public void addDevice(BluetoothDevice device) {
        String deviceAddress = device.getAddress();
        if (!mBTDevicesHashMap.containsKey(deviceAddress)) {
            mBTDevicesHashMap.put(deviceAddress, device);
            mBTDevicesArrayList.add(device);
        }
        // The callback fires even when the device was already known, so each repeated
        // advertisement resends the full list.
        JSONArray currentDevices;
        try {
            currentDevices = this.devicesToJSONArray();
        } catch(Exception e) {
            System.out.println(e.toString());
            currentDevices = null;
        }
        // Before startScan or after stopScan the callback is null, and results are only logged.
        if(currentDevices != null && this.callback != null) {
            this.callback.onChange(currentDevices);
        } else {
            Log.d(mTag, "DeviceScanner changeCallback not defined OR unable to serialize devices");
        }
    }

    // MEAT AND POTATOES
    public void startScan(DeviceChangeCallback callback) {
        this.callback = callback;
        // The callback is stored even when LE is unsupported; no scan starts then, the old list is
        // not cleared and onStop is not called.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(mTag, "This device doesn't support Bluetooth LE");
        } else {
            mBTDevicesArrayList.clear();
            mBTDevicesHashMap.clear();
            mBTLeScanner.scanBLEDevice(true);
        }
    }

    public void stopScan() {
        if(this.callback != null) {
            this.callback.onStop();
            this.callback = null;
        }
        // The scanner is stopped whether or not a callback was set.
        mBTLeScanner.scanBLEDevice(false);
    }
}
