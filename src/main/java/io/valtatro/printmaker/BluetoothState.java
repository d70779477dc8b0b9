package io.valtatro.printmaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last targeted printer and whether it was connected. Held in memory and persisted by address
 * in the app's SharedPreferences, so the next start can reconnect to it.
 */
public class BluetoothState {
    private static final String PREFERENCES = "PrinterPluginBluetoothState";
    private static final String KEY_ADDRESS = "deviceAddress";
    private static final String KEY_CONNECTED = "connected";

    private static boolean connected = false;
    private static BluetoothDevice device;

    private BluetoothState() {
    }

    /**
     * Replaces the in-memory state with the saved one. The device is rebuilt from the default
     * adapter, and is null when nothing is saved.
     */
    public static void loadConnectionState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String address = preferences.getString(KEY_ADDRESS, null);
        connected = preferences.getBoolean(KEY_CONNECTED, false);
        device = (address != null) ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address) : null;
    }

    public static BluetoothDevice getDevice() {
        return device;
    }

    public static void setConnectionState(boolean isConnected, BluetoothDevice bluetoothDevice) {
        connected = isConnected;
        device = bluetoothDevice;
    }

    /**
     * Writes the in-memory state. A null device removes the saved printer.
     */
    public static void saveConnectionState(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (device != null) {
            editor.putString(KEY_ADDRESS, device.getAddress());
        } else {
            editor.remove(KEY_ADDRESS);
        }
        editor.putBoolean(KEY_CONNECTED, connected).apply();
    }
}
