/*
 * Runs a Bluetooth LE link to one device: it connects, asks for a larger MTU, discovers the
 * service, subscribes to the receive characteristic, and only then reports the link as connected.
 * Setup is a chain of GATT callbacks: the connection-state change starts the MTU request, the MTU
 * reply starts discovery, discovery starts the notification subscription, and the descriptor write
 * completion calls the listener's onConnect. Two CountDownTimers guard this chain: one covers each
 * connection attempt, and one shared timer covers whichever single GATT step is pending (MTU,
 * discovery or pairing). Failed connects are retried a limited number of times. write and pair
 * depend on discovery having filled in the characteristics and the GATT client.
 */
package com.hp.lpp.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.hp.lpp.exception.GattException;
import com.hp.lpp.exception.HPLPPException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

/**
 * Bluetooth Low Energy communication client.
 */
public class BLEcommClient extends BluetoothCommClient {
    /**
     * Analytics label for bluetooth LE transport.
     */
    public static final String BLE = "Bluetooth LE";
    /**
     * Analytics action for error connecting over bluetooth LE.
     */
    public static final String CONNECTION_ERROR_ACTION = "Error";
    /**
     * Analytics label for attempt to run connection workflow which has reached max tries.
     */
    public static final String MAX_TRIES_LABEL = "Max attempts tried";
    /**
     * Analytics action for failure to connect over BLE.
     */
    public static final String CONNECTION_FAIL_ACTION = "Connection Fail";
    /**
     * Analytics action for BLE connection success.
     */
    public static final String CONNECTION_SUCCESS_ACTION = "Connection Success";
    /**
     * Analytics label for BLE connection.
     */
    public static final String CONNECTED_LABEL = "Connected";
    // log tag
    private static final String LOG_TAG = "BLEcommClient";

    /**
     * ATT MTU asked for once connected; onMtuChanged only logs the granted value, and nothing here
     * sizes writes by it.
     */
    private static final int REQUEST_MTU = 460;

    /**
     * Limits connectGatt calls per connect(). connect resets the count to 0 and each connectGatt
     * adds one, so drops before connecting go 1, 2, 3, and at 3 the client stops retrying, giving
     * three attempts in total.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 3;

    /**
     * Limits reads of the pairing characteristic per pair() call. pair makes read 1, and the
     * timeouts make reads 2 and 3; the timeout after that reports "Pairing timed out".
     */
    private static final int MAX_PAIRING_ATTEMPTS = 3;

    /**
     * Connection status that only triggers an analytics error event; whether to retry does not
     * depend on it.
     */
    private static final int GATT_ERROR = 133;

    // Delay to wait after disconnect before trying to reconnect again.
    private static final long BLE_CONNECT_RETRY_DELAY = 300L;

    // Tick interval of the BLE operation timeout timer.
    private static final long BLE_OP_TIMEOUT_TICK = 150L;

    // Timeout interval for completing a BLE connection.
    private static final long CONNECTION_TIMEOUT_MS = 10_000L;
    // BLE connection timeout tick callback time.
    private static final long CONNECTION_TIMEOUT_TICK = 1_000L;

    /**
     * When this runs out, setup moves on to service discovery instead of dropping the link.
     */
    private static final long REQUEST_MTU_TIMEOUT_MS = 10_000L;

    /**
     * Uses the default timeout action, which disconnects, closes the client and reports
     * onDisconnect.
     */
    private static final long DISCOVER_SERVICES_TIMEOUT_MS = 10_000L;

    /**
     * Window for each pairing read; it is restarted without counting an attempt while the device
     * is still bonding.
     */
    private static final long PAIRING_TIMEOUT_MS = 10_000L;

    /**
     * UUID of HPLPP service used to communicate between printer and mobile device over bluetooth LE.
     */
    private static final UUID serviceUUID = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
    /**
     * Characteristic that outgoing bytes are written to.
     */
    private static final UUID txCharacteristicUUID = UUID.fromString("6822d239-7b61-4718-bdc1-de55b3f9051e");
    /**
     * Characteristic whose notifications carry incoming bytes to the listener.
     */
    private static final UUID rxCharacteristicUUID = UUID.fromString("6822d239-7b61-4718-bdc1-772fa9983658");
    /**
     * Characteristic read to start pairing; a successful read counts as paired.
     */
    private static final UUID pairingControlCharacteristicUUID =
            UUID.fromString("6822d239-7b61-4718-bdc1-3dd5acdd2eee");
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn on notifications.
     */
    private static final UUID subscriptionUUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private Context context;
    /**
     * Reads of the pairing characteristic made in the current pair() call.
     */
    private int pairingAttempts;

    /**
     * Set on STATE_CONNECTED; decides whether a later disconnect is retried (false) or torn down
     * (true).
     */
    private boolean connected;
    private int connectionAttempts;
    /**
     * Non-null while pairing is in progress; it is cleared right after its one onPaired or onError
     * call, so pair rejects overlapping calls.
     */
    private TransportInterface.TransportInterfacePairingListener mPairingListener;
    private boolean forceTransport;
    /**
     * Set by each connectGatt and again on a successful descriptor write; write, pair and the
     * timeouts use it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * These three are null until onServicesDiscovered finds the service.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic pairingCharacteristic;
    /**
     * Guards the current connection attempt; created on the threaded callback's handler thread.
     */
    private CountDownTimer connectionTimeoutTimer;
    /**
     * Shared by the MTU, discovery and pairing steps; starting one cancels whichever was running.
     */
    private CountDownTimer miscBLEOpTimer;
    /**
     * Wraps bluetoothGattCallback; a new one is made on each connect() and stopped on final
     * teardown.
     */
    private BluetoothGattThreadedCallback mThreadedCallback;

    private BluetoothCommListener bluetoothCommListener;

    /**
     * Constructor for bluetooth LE client.
     *
     * @param context               the context
     * @param device                the bluetooth device
     * @param bluetoothCommListener the listener
     * @param forceTransport        apply workarounds to force transport method used
     */
    public BLEcommClient(Context context, BluetoothDevice device, BluetoothCommListener bluetoothCommListener,
                         boolean forceTransport) {
        this.context = context;
        this.device = device;
        this.forceTransport = forceTransport;
        this.bluetoothCommListener = bluetoothCommListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(CONNECTIVITY_ACTION);
    }

    /**
     * Constructor for bluetooth LE client.
     *
     * @param context               the context
     * @param device                the bluetooth device
     * @param bluetoothCommListener the listener
     */
    public BLEcommClient(Context context, BluetoothDevice device, BluetoothCommListener bluetoothCommListener) {
        // forceTransport false means connectGatt always uses the plain three-argument connectGatt.
        this(context, device, bluetoothCommListener, false);
    }

    /**
     * Passes each notification payload from the receive characteristic to the listener unchanged.
     */
    private void notifyPacker(byte[] val) {
        bluetoothCommListener.onData(val);
    }

    /**
     * Returns what the refresh call returns, or false if the method cannot be found or throws.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Clears the cached services through the hidden refresh method.
        try {
            @SuppressWarnings("unchecked")
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (boolean) localMethod.invoke(gatt);
            }
        } catch (Exception localException) {
            Log.e(LOG_TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    private void subscribeRxCharacteristic(BluetoothGatt gatt) {
        int rxproperties = rxCharacteristic.getProperties();
        // Enables local delivery of notifications; the descriptor write below is what makes the
        // device send them.
        boolean subscribeToNotification = gatt.setCharacteristicNotification(rxCharacteristic, true);

        Log.d(LOG_TAG, "subscribeRxCharacteristic  = " + subscribeToNotification);
        // The descriptor is written only when the characteristic declares NOTIFY, and its
        // completion in onDescriptorWrite is what reports the connection.
        if ((rxproperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            if (subscribeToNotification) {
                BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(subscriptionUUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Log.d(LOG_TAG, "write rx descriptor");
                gatt.writeDescriptor(descriptor);
            } else {
                Log.e(LOG_TAG, "subscribeRxCharacteristic: Unable to subscribe to notification");
                // connected is already true here, so the resulting disconnect tears down instead
                // of retrying.
                gatt.disconnect();
            }
        }
    }

    /**
     * Handles GATT events delivered through mThreadedCallback and drives the setup chain from
     * connect to onConnect.
     */
    private BluetoothGattThreadedCallback.ExtendedCallback bluetoothGattCallback = new BluetoothGattThreadedCallback.ExtendedCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(LOG_TAG, "onConnectionStateChange state: " + newState + " status: " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothCommListener.sendAnalyticsEvent(BLE, CONNECTION_SUCCESS_ACTION, CONNECTED_LABEL);
                // Marking connected first makes any later drop final; the attempt count and
                // connection timer are reset before the MTU step starts.
                connected = true;
                connectionAttempts = 0;
                stopConnectionTimeout();
                requestMtu(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, including one that will be retried, fails a pending pairing.
                if (mPairingListener != null) {
                    mPairingListener.onError(new HPLPPException("disconnected"));
                    mPairingListener = null;
                }
                if (status == GATT_ERROR) {
                    bluetoothCommListener.sendAnalyticsEvent(
                            BLE, CONNECTION_ERROR_ACTION, Integer.toString(GATT_ERROR));
                }
                // Retries only when the link never came up. For example, on attempt 2 with
                // connected false, 2 < 3, so connectGatt runs again after 300 ms; new Handler()
                // binds to the calling thread's Looper.
                if (!connected && connectionAttempts < MAX_CONNECTION_ATTEMPTS) {
                    Log.d(LOG_TAG, "Ble connection attempt failed, trying again");
                    new Handler().postDelayed(() -> connectGatt(), BLE_CONNECT_RETRY_DELAY);
                } else {
                    if (connectionAttempts >= MAX_CONNECTION_ATTEMPTS) {
                        bluetoothCommListener.sendAnalyticsEvent(BLE, CONNECTION_FAIL_ACTION, MAX_TRIES_LABEL);
                    }
                    // Final teardown: both timers and the threaded callback are stopped before
                    // close, and onDisconnect runs even when close throws, after onError.
                    connectionAttempts = 0;
                    connected = false;
                    stopBLEOpTimeout();
                    stopConnectionTimeout();
                    clearThreadedCallback();
                    try {
                        gatt.close();
                    } catch (Exception e) {
                        bluetoothCommListener.onError(new GattException());
                    } finally {
                        bluetoothCommListener.onDisconnect();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Ends the discovery timeout; the result is judged by whether the service is present,
            // not by status.
            stopBLEOpTimeout();
            Log.d(LOG_TAG, "onServicesDiscovered: " + status);
            BluetoothGattService HPLPPservice = gatt.getService(serviceUUID);
            if (HPLPPservice != null) {
                txCharacteristic = HPLPPservice.getCharacteristic(txCharacteristicUUID);
                rxCharacteristic = HPLPPservice.getCharacteristic(rxCharacteristicUUID);
                pairingCharacteristic = HPLPPservice.getCharacteristic(pairingControlCharacteristicUUID);

                subscribeRxCharacteristic(gatt);
            } else {
                // Clears cached services so a later discovery can see fresh ones; the link is left
                // open and no timer is running.
                refreshDeviceCache(gatt);
                Log.d(LOG_TAG, "hplpp service not discovered");
                bluetoothCommListener.onError(new IOException("hplpp service not discovered"));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(LOG_TAG, "onCharacteristicRead: " + status);
            // Only reads of the pairing characteristic matter, and only while a pairing is
            // pending.
            if (characteristic.getUuid().equals(pairingControlCharacteristicUUID)) {
                if (mPairingListener != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(LOG_TAG, "PairingControl read successfully");
                        // Success and failure both stop the pairing timer, so no retry read
                        // follows a reported result.
                        stopBLEOpTimeout();
                        if (mPairingListener != null) {
                            mPairingListener.onPaired();
                            mPairingListener = null;
                        }
                    } else {
                        stopBLEOpTimeout();
                        Log.d(LOG_TAG, "Pairing control failed");
                        if (mPairingListener != null) {
                            mPairingListener.onError(
                                    new HPLPPException("Pairing control failed with error " + status));
                            mPairingListener = null;
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Forwarded on every write completion, whatever the status.
            bluetoothCommListener.onCharacteristicWrite();
        }

        @Override
        public void onCharacteristicChangedCached(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                  byte[] val) {
            // Notification bytes arrive as an array and go straight to the listener.
            notifyPacker(val);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(LOG_TAG, "onDescriptorRead: " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(LOG_TAG, "onDescriptorWrite: " + gatt.getDevice().getAddress() + "," + status);
            // A successful notification subscription is the last setup step, so the connection is
            // reported here. On failure the disconnect goes through final teardown because
            // connected is true.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt = gatt;
                bluetoothCommListener.onConnect();
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(LOG_TAG, "onReliableWriteCompleted: " + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(LOG_TAG, "onReadRemoteRssi: " + rssi + " " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Discovery follows whatever the MTU status was; the MTU timeout path reaches the same
            // call.
            stopBLEOpTimeout();
            Log.d(LOG_TAG, "onMtuChanged: " + gatt.getDevice().getAddress() + ", " + mtu + " " + status);
            discoverServices(gatt);
        }

        public void requestMtu(BluetoothGatt gatt) {
            // The timer is armed before the request so a fast reply can cancel it; on expiry it
            // continues to discovery rather than disconnecting.
            startBLEOpTimeout(() -> {
                Log.d(LOG_TAG, "MTU request timed out, skipping to service discovery");
                discoverServices(gatt);
            }, REQUEST_MTU_TIMEOUT_MS);
            gatt.requestMtu(REQUEST_MTU);
        }

        private void discoverServices(BluetoothGatt gatt) {
            // No custom action, so a discovery timeout disconnects and reports onDisconnect.
            startBLEOpTimeout(DISCOVER_SERVICES_TIMEOUT_MS);
            gatt.discoverServices();
        }
    };

    /**
     * Returns the connection state.
     *
     * @return current connection state
     */
    public int connectionState() {
        // Asks the system for the GATT state of the device; this does not read the connected
        // field.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).
                getConnectionState(device, BluetoothProfile.GATT);
    }

    /**
     * Creates a gatt connection and monitors the connection process.
     */
    private void connectGatt() {
        Log.d(LOG_TAG, "connectGatt " + device.getAddress());
        // Closing the previous client before making a new one keeps retries from holding several
        // clients open.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        connected = false;
        connectionAttempts++;
        // forceTransport requests the LE transport: on API 26 and later through the public
        // four-argument call, on older versions by setting the device type and calling connectGatt
        // through reflection.
        if (forceTransport) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(LOG_TAG, "BLEcommClient:connectGatt Version " + Build.VERSION.SDK_INT);
                bluetoothGatt = device.connectGatt(
                        context,
                        false,
                        mThreadedCallback,
                        BluetoothDevice.TRANSPORT_LE);
            } else {
                try {
                    Method setDeviceTypeMethod = device.getClass().getMethod(
                            "setDeviceTypeAndDmtSupport",
                            int.class,
                            boolean.class);
                    // A failure here is only logged, and the connect reflection below is still
                    // tried.
                    setDeviceTypeMethod.invoke(device,
                            BluetoothDevice.DEVICE_TYPE_LE,
                            false);
                } catch (NoSuchMethodException | IllegalAccessException
                        | InvocationTargetException | IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Unable to force BLE device type through reflection", e);
                }
                try {
                    Method connectGattMethod = device.getClass().getMethod(
                            "connectGatt",
                            Context.class,
                            boolean.class,
                            BluetoothGattCallback.class,
                            int.class);
                    bluetoothGatt = (BluetoothGatt) connectGattMethod.invoke(
                            device,
                            context,
                            false,
                            mThreadedCallback,
                            BluetoothDevice.TRANSPORT_LE);
                }
                catch (NoSuchMethodException | IllegalAccessException
                        | InvocationTargetException | IllegalArgumentException e) {
                    Log.e(LOG_TAG, "Unable to force BLE connection through reflection", e);
                    // Falls back to the plain call, which does not state a transport.
                    bluetoothGatt = device.connectGatt(context, false, mThreadedCallback);
                }
            }
        } else {
            Log.d(LOG_TAG, "BLEcommClient:connectGatt forceTransport false");
            bluetoothGatt = device.connectGatt(context, false, mThreadedCallback);
        }
        // A null client reports onDisconnect at once, with no retry and no timer.
        if (bluetoothGatt == null) {
            Log.d(LOG_TAG, "BLEcommClient:connectGatt bluetoothGatt == null");
            bluetoothCommListener.onDisconnect();
        } else {
            Log.d(LOG_TAG, "BLEcommClient:connectGatt bluetoothGatt != null");
            startConnectionTimeout();
        }
    }

    /**
     * Connects to this BLE device.
     */
    public void connect() {
        Log.d(LOG_TAG, String.format("BLE comm client connect to %s (%d)", device.getAddress(), device.getType()));
        // A fresh callback wrapper and a reset attempt count give each connect() up to three
        // attempts.
        clearThreadedCallback();
        mThreadedCallback = new BluetoothGattThreadedCallback(bluetoothGattCallback);
        connectionAttempts = 0;
        connectGatt();
    }

    private void startConnectionTimeout() {
        // Runs on the wrapper's handler thread, so the CountDownTimer posts its ticks and onFinish
        // to that thread's Looper.
        mThreadedCallback.runInHandlerThread(() -> {
            if (connectionTimeoutTimer != null) {
                connectionTimeoutTimer.cancel();
            }

            // Ten seconds per attempt with one-second log ticks; it is restarted by each
            // connectGatt and stopped on STATE_CONNECTED or final teardown.
            connectionTimeoutTimer = new CountDownTimer(CONNECTION_TIMEOUT_MS, CONNECTION_TIMEOUT_TICK) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(LOG_TAG, String.format(Locale.ENGLISH, "%d ms until BLE connection times out", millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    // Expiry closes the client and reports onDisconnect directly, without waiting
                    // for a state-change callback.
                    Log.d(LOG_TAG, "BLE connection timed out");
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        bluetoothCommListener.onDisconnect();
                    }
                }
            };

            connectionTimeoutTimer.start();
        });
    }

    /**
     * Nulling the field keeps a later start from cancelling an already finished timer.
     */
    private void stopConnectionTimeout() {
        if (connectionTimeoutTimer != null) {
            connectionTimeoutTimer.cancel();
            connectionTimeoutTimer = null;
        }
    }

    private void startBLEOpTimeout(long timeoutMs){
        startBLEOpTimeout(null, timeoutMs);
    }

    /**
     * Only the latest step is guarded, because any earlier timer is cancelled. A null action means
     * expiry disconnects, closes and reports onDisconnect, while a given action replaces that
     * entirely.
     */
    private void startBLEOpTimeout(Runnable timeoutAction, long timeoutMs) {
        if (miscBLEOpTimer != null) {
            miscBLEOpTimer.cancel();
        }

        miscBLEOpTimer = new CountDownTimer(timeoutMs, BLE_OP_TIMEOUT_TICK) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, String.format(Locale.ENGLISH, "%d ms until BLE op times out", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                Log.d(LOG_TAG, "BLE op timed out");
                if(timeoutAction != null){
                    timeoutAction.run();
                } else if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    bluetoothCommListener.onDisconnect();
                }
            }
        };

        miscBLEOpTimer.start();
    }

    private void stopBLEOpTimeout(){
        if(miscBLEOpTimer != null){
            miscBLEOpTimer.cancel();
            miscBLEOpTimer = null;
        }
    }


    /**
     * Disconnects from the gatt connection.
     */
    public void disconnect() {
        // Only asks for a disconnect; cleanup happens when onConnectionStateChange reports
        // STATE_DISCONNECTED.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Stops the wrapper's delivery and drops it so the next connect() builds a new one.
     */
    private void clearThreadedCallback() {
        if (mThreadedCallback != null) {
            mThreadedCallback.stop();
            mThreadedCallback = null;
        }
    }

    @Override
    public void write(byte[] bytes) {
        // Sends the whole array as one characteristic write and needs setup to have finished,
        // since both fields are used unchecked.
        txCharacteristic.setValue(bytes);
        bluetoothGatt.writeCharacteristic(txCharacteristic);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        // Copies bytes offset up to offset+length. For example, offset 4 and length 10 on an
        // 8-byte array yields 10 bytes whose last 6 are zero, because copyOfRange pads past the
        // end.
        byte[] data = Arrays.copyOfRange(bytes, offset, offset + length);
        txCharacteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(txCharacteristic);
    }

    private void startPairingTimeout() {
        // On expiry: if the device is still bonding, wait another window; otherwise read again
        // while fewer than three reads were made; otherwise report a timeout once.
        startBLEOpTimeout(() -> {
            if (device.getBondState() == BOND_BONDING) {
                startPairingTimeout();
            } else if (pairingAttempts < MAX_PAIRING_ATTEMPTS) {
                // The count goes up and the timer is restarted before the read, so a fast read
                // result can stop it.
                pairingAttempts++;
                startPairingTimeout();
                bluetoothGatt.readCharacteristic(pairingCharacteristic);
            } else if (mPairingListener != null) {
                mPairingListener.onError(new HPLPPException("Pairing timed out"));
                mPairingListener = null;
            }
        }, PAIRING_TIMEOUT_MS);
    }

    /**
     * Starts pairing by reading the pairing control characteristic.
     *
     * @param listener notified when pairing succeeds or fails
     */
    public void pair(TransportInterface.TransportInterfacePairingListener listener) {
        // Rejects a second pair() while one is pending, and rejects pairing before discovery has
        // found the pairing characteristic.
        if (mPairingListener != null) {
            listener.onError(new HPLPPException("Already pairing"));
        } else if (pairingCharacteristic == null) {
            listener.onError(new HPLPPException("Pairing not supported"));
        } else {
            mPairingListener = listener;
            pairingAttempts = 0;
            // The timer starts before the first read, and the count becomes 1 so the timeouts
            // allow two more reads.
            startPairingTimeout();
            pairingAttempts++;
            bluetoothGatt.readCharacteristic(pairingCharacteristic);
        }
    }
}
