package com.hp.lpp.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.hp.lpp.exception.HPLPPException;

import java.io.IOException;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for the device to connect back over Bluetooth Classic (reverse connect). Every socket
 * accepted from an allowed device becomes a new controller in Mode.BTC_INJECTED_SOCKET.
 */
public class ReconnectionController {
    private static final String LOG_TAG = "ReconnectionController";

    private static final String SERVICE_NAME = "LPPReconnect";

    /**
     * The listening UUID is the Bluetooth base UUID with the 32-bit reconnect value in front:
     * xxxxxxxx-0000-1000-8000-00805F9B34FB.
     */
    private static final long BASE_UUID_MOST_LOW = 0x0000_1000L;
    private static final long BASE_UUID_LEAST = 0x8000_0080_5F9B_34FBL;

    private final Context context;
    private final Listener listener;
    private final Set<String> allowedDevices = ConcurrentHashMap.newKeySet();
    /**
     * Random per controller. The device receives it in the interface control request and connects
     * to the 32-bit UUID it stands for.
     */
    private final int reconnectUUID = new Random().nextInt();
    private BluetoothServerSocket serverSocket;

    public ReconnectionController(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Opens an insecure RFCOMM server socket on the reconnect UUID and accepts on a thread of its
     * own until the server socket fails.
     */
    public void setup() throws HPLPPException {
        UUID uuid = new UUID(((reconnectUUID & 0xFFFF_FFFFL) << 32) | BASE_UUID_MOST_LOW, BASE_UUID_LEAST);
        try {
            serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, uuid);
        } catch (IOException e) {
            throw new HPLPPException("Unable to listen on " + uuid, e);
        }
        Log.d(LOG_TAG, "Listening on " + uuid);
        Thread thread = new Thread(this::acceptLoop, "ReconnectionController");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (true) {
            BluetoothSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Stopped accepting: " + e);
                return;
            }
            BluetoothDevice device = socket.getRemoteDevice();
            if (!allowedDevices.contains(device.getAddress())) {
                Log.d(LOG_TAG, "Rejecting connection from " + device.getAddress());
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Close failed: " + e);
                }
                continue;
            }
            Log.d(LOG_TAG, "Accepted connection from " + device.getAddress());
            Controller controller = new Controller(context, device, listener.getControllerReconnectionListener(), TransportInterface.Mode.BTC_INJECTED_SOCKET);
            controller.setupInjectedTransportInterface(socket);
            listener.onCreatedReconnectionController(controller);
            controller.connect();
        }
    }

    /**
     * Only devices added here may connect back; the address is compared as given.
     */
    public void addAllowedDevice(String address) {
        allowedDevices.add(address);
    }

    public int getReconnectUUID() {
        return reconnectUUID;
    }

    public interface Listener {
        /**
         * Receives each new controller before it is connected.
         */
        void onCreatedReconnectionController(Controller newController);

        Controller.ConnectionListener getControllerReconnectionListener();
    }
}
