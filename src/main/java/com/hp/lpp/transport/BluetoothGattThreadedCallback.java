package com.hp.lpp.transport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Gatt callback that runs the wrapped callback's methods on a HandlerThread of its own, so they
 * can use Handler and CountDownTimer. Notification values are copied when they arrive, because the
 * characteristic's value may change before the handler thread gets to them.
 */
public class BluetoothGattThreadedCallback extends BluetoothGattCallback {

    private final ExtendedCallback callback;
    private final HandlerThread handlerThread;
    private final Handler handler;

    public BluetoothGattThreadedCallback(ExtendedCallback callback) {
        this.callback = callback;
        handlerThread = new HandlerThread("BluetoothGattThreadedCallback");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void runInHandlerThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Quits the thread once the current task is done. Callbacks queued or arriving later are
     * dropped.
     */
    public void stop() {
        handlerThread.quit();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        handler.post(() -> callback.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        handler.post(() -> callback.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handler.post(() -> callback.onCharacteristicRead(gatt, characteristic, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handler.post(() -> callback.onCharacteristicWrite(gatt, characteristic, status));
    }

    /**
     * Delivery before API 33, where the value is only on the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        handler.post(() -> callback.onCharacteristicChangedCached(gatt, characteristic, value));
    }

    /**
     * Delivery from API 33 on.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] copy = value.clone();
        handler.post(() -> callback.onCharacteristicChangedCached(gatt, characteristic, copy));
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.post(() -> callback.onDescriptorRead(gatt, descriptor, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.post(() -> callback.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        handler.post(() -> callback.onReliableWriteCompleted(gatt, status));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        handler.post(() -> callback.onReadRemoteRssi(gatt, rssi, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        handler.post(() -> callback.onMtuChanged(gatt, mtu, status));
    }

    /**
     * A gatt callback that also receives each notification with the value copied on arrival.
     */
    public static abstract class ExtendedCallback extends BluetoothGattCallback {
        public abstract void onCharacteristicChangedCached(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
    }
}
