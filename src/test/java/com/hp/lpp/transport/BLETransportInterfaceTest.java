package com.hp.lpp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.hp.lpp.message.ReadStatusRequestMessage;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.model.StatusFields;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * BLETransportInterface's packets over Robolectric's GATT: sequence numbers with the last-packet
 * bit, and acks in both directions. The test plays the printer's side of the GATT link.
 */
@RunWith(RobolectricTestRunner.class)
public class BLETransportInterfaceTest {
    private static final UUID SERVICE = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
    private static final UUID TX = UUID.fromString("6822d239-7b61-4718-bdc1-de55b3f9051e");
    private static final UUID RX = UUID.fromString("6822d239-7b61-4718-bdc1-772fa9983658");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** Packets the host wrote, in order. */
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final TransportRecorder recorder = new TransportRecorder();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic rx;
    private BLETransportInterface transport;
    /** The status the printer gives the host's write of rx's notification descriptor. */
    private int descriptorStatus = BluetoothGatt.GATT_SUCCESS;

    @Before
    public void connect() throws Exception {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        transport = new BLETransportInterface(RuntimeEnvironment.getApplication(), device, recorder);
        link();
    }

    /**
     * Connects, answers the BLE interface config with an MTU of 8 and an upstream ack period of 2.
     */
    private void link() throws Exception {
        linkUp();
        assertPacket(0x81, 0x0A, 0x01, 0x00);
        // The link is up but stays CONNECTING until the interface config is answered.
        assertEquals(TransportInterface.ConnectedState.CONNECTING, next());
        notify(0x81, 0x0B, 0x01, 8, 0, 2);
        assertEquals(TransportInterface.ConnectedState.CONNECTED, next());
    }

    /**
     * Connects the transport over a new GATT link that offers the printer's service.
     */
    private void linkUp() throws Exception {
        transport.connect();
        assertEquals(TransportInterface.ConnectedState.CONNECTING, next());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        host = shadow.getGattCallback();
        // Records each packet when its write completes. The completion is not passed on, so only
        // the printer's acks move the host to its next packet.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                host.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                host.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                host.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                host.onDescriptorWrite(gatt, descriptor, descriptorStatus);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                written.add(characteristic.getValue().clone());
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    @Test
    public void messageGoesOutInNumberedPacketsEachAfterAnAck() throws Exception {
        ReadStatusRequestMessage request = new ReadStatusRequestMessage();
        for (StatusFields field : Arrays.copyOf(StatusFields.values(), 9)) {
            request.addAttribute(field);
        }
        transport.sendMessage(request);
        assertPacket(0x01, 0x08, 1, 2, 3, 4, 5, 6);
        assertNull(written.poll(100, TimeUnit.MILLISECONDS));
        // A message sent meanwhile waits until the first one's last packet has gone.
        ReadStatusRequestMessage second = new ReadStatusRequestMessage();
        second.addAttribute(StatusFields.values()[0]);
        transport.sendMessage(second);
        assertNull(written.poll(100, TimeUnit.MILLISECONDS));
        notify(0x00);
        assertPacket(0x82, 7, 8, 9);
        notify(0x00);
        assertPacket(0x81, 0x08, 1);
    }

    @Test
    public void linkDroppedMidMessageStartsAfreshOnReconnect() throws Exception {
        notify(0x01, 0x09, 0x03);
        drop();
        link();
    }

    @Test
    public void rejectedNotificationSubscriptionDropsTheLink() throws Exception {
        drop();
        descriptorStatus = BluetoothGatt.GATT_FAILURE;
        linkUp();
        assertEquals(TransportInterface.ConnectedState.DISCONNECTED, next());
        assertTrue(written.isEmpty());
    }

    @Test
    public void packetsInSequenceMakeOneMessageAndEverySecondIsAcked() throws Exception {
        notify(0x01, 0x09, 0x03);
        notify(0x03, 99);
        notify(0x02, 80);
        notify(0x03, 0x0B);
        notify(0x84, 42);
        ReadStatusResponseMessage status = (ReadStatusResponseMessage) next();
        assertEquals(80, (int) status.getBatteryLevel());
        assertEquals(42, (int) status.getSupplyLevel());
        // Acks were written before the message was handed on: one, after packet 2.
        assertPacket(0x00);
        assertTrue(written.isEmpty());
    }

    /**
     * The link drops from the printer's side.
     */
    private void drop() throws InterruptedException {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        assertEquals(TransportInterface.ConnectedState.DISCONNECTED, next());
    }

    /**
     * The printer notifies one packet on rx.
     */
    private void notify(int... packet) {
        host.onCharacteristicChanged(gatt, rx, PrinterEnd.bytes(packet));
    }

    private void assertPacket(int... expected) throws InterruptedException {
        byte[] packet = written.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(Arrays.toString(packet), PrinterEnd.bytes(expected), packet);
    }

    private Object next() throws InterruptedException {
        return recorder.next();
    }
}
