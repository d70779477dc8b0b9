// Stand-in for the printer device's BLE side, not the real device: it serves one GATT connection
// of the host on Robolectric's Bluetooth shadows and answers through StandInPrinter.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the printer's BLE side, not the real device: one GATT connection of the host.
 * StandInPrinter makes one for each BluetoothGatt the host opens to it (through
 * ShadowBluetoothDevice's gatt connection interceptor). It offers the HPLPP service with its tx,
 * rx (notify, with the client configuration descriptor) and pairing control characteristics,
 * reports the connection, and stands between ShadowBluetoothGatt and the host's gatt callback to
 * see what the host writes and reads.
 * <p>
 * Both ways a message goes in packets of at most the MTU: a sequence byte (1, 2, ...; bit 0x80
 * marks the last packet) and the next bytes of the message. A lone 0 byte is an ack. Each request
 * the host writes to tx is answered by {@link StandInPrinter#answer(byte[])}, and the answer and
 * any target event go back as rx notifications, cut to Settings.bleMtu. The host asks for no acks
 * in its IF_CONFIG request; with a non-zero Settings.bleAckPeriod N the printer waits for the
 * host's ack after every N-th packet that isn't the last of a message.
 */
class StandInBleLink extends BluetoothGattCallback {
    private static final String LOG_TAG = "StandInBleLink";

    private static final UUID SERVICE = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
    private static final UUID TX = UUID.fromString("6822d239-7b61-4718-bdc1-de55b3f9051e");
    private static final UUID RX = UUID.fromString("6822d239-7b61-4718-bdc1-772fa9983658");
    private static final UUID PAIRING_CONTROL = UUID.fromString("6822d239-7b61-4718-bdc1-3dd5acdd2eee");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Time before the connection is reported: the host arms its connection timeout just after
     * connectGatt returns, and a real connection comes later too.
     */
    private static final long CONNECT_DELAY_MS = 50;
    private static final long ACK_TIMEOUT_MS = 1000;

    private final StandInPrinter printer;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback host;
    private final BluetoothGattCharacteristic rx;
    /** Packets the host wrote to tx, acks left out. */
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final Semaphore acks = new Semaphore(0);
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private volatile boolean up = true;

    /**
     * Offers the service on the new gatt, puts itself in front of the host's callback and starts
     * the link's thread.
     */
    StandInBleLink(StandInPrinter printer, BluetoothGatt gatt) {
        this.printer = printer;
        this.gatt = gatt;
        shadow = Shadow.extract(gatt);
        host = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        BluetoothGattCharacteristic pairing = new BluetoothGattCharacteristic(PAIRING_CONTROL, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        // ShadowBluetoothGatt answers a read only when the characteristic holds a value.
        pairing.setValue(new byte[]{1});
        service.addCharacteristic(pairing);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        shadow.setGattCallback(this);
        Thread thread = new Thread(this::run, "StandInBleLink-" + printer.settings.address);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reports the connection, then answers each request the host writes and sends queued target
     * events, until the host disconnects.
     */
    private void run() {
        try {
            Thread.sleep(CONNECT_DELAY_MS);
            // BLETransportInterface asks BluetoothManager whether the GATT link is up; the shadow
            // has no way to take a device off that list again.
            BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
            if (manager.getConnectionState(printer.device, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
                ((ShadowBluetoothManager) Shadow.extract(manager)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, printer.device);
            }
            printer.outboxes.add(outbox);
            printer.log("BLE link up");
            shadow.notifyConnection(printer.settings.address);
            byte[] request = new byte[0];
            while (up) {
                byte[] packet = written.poll(10, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    request = Arrays.copyOf(request, request.length + packet.length - 1);
                    System.arraycopy(packet, 1, request, request.length - packet.length + 1, packet.length - 1);
                    if ((packet[0] & 0x80) != 0) {
                        notify(printer.answer(request));
                        request = new byte[0];
                    }
                } else if ((packet = outbox.poll()) != null) {
                    notify(packet);
                }
            }
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Link ended: " + e);
        }
        printer.outboxes.remove(outbox);
        printer.log("BLE link down");
    }

    /**
     * Sends one message to the host as rx notifications.
     */
    private void notify(byte[] message) throws InterruptedException {
        int size = printer.settings.bleMtu - 1;
        int ackPeriod = printer.settings.bleAckPeriod;
        for (int sequence = 1, position = 0; position < message.length && up; sequence++, position += size) {
            boolean last = message.length - position <= size;
            byte[] packet = new byte[1 + Math.min(size, message.length - position)];
            packet[0] = (byte) (last ? sequence | 0x80 : sequence);
            System.arraycopy(message, position, packet, 1, packet.length - 1);
            host.onCharacteristicChanged(gatt, rx, packet);
            if (!last && ackPeriod != 0 && sequence % ackPeriod == 0 && !acks.tryAcquire(ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                printer.log("BLE: no ack after packet " + sequence);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue().clone();
        if (value.length == 1 && value[0] == 0) {
            acks.release();
        } else {
            written.add(value);
        }
        host.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(PAIRING_CONTROL)) {
            printer.log("BLE pairing control read");
        }
        host.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        printer.log("BLE rx notifications on");
        host.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        up = newState == BluetoothProfile.STATE_CONNECTED;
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
}
