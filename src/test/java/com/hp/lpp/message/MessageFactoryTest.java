/*
 * Serializes requests with the message classes, passes the bytes to StandInPrinter.answer and
 * parses the reply with MessageFactory.getMessage, with no client or link in between. Before each
 * test the printer gets settings that differ from the defaults, so each parsed field can be traced
 * to the value that produced it. The tests cover tagged status, attribute and config responses,
 * interface-config responses, and error replies to refused requests.
 */
package com.hp.lpp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.hp.lpp.message.model.CapStatus;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPrinter;

/**
 * MessageFactory and the response parsers, on the answers a printer gives to the bytes the request
 * classes write.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {
    private StandInPrinter printer;

    @Before
    public void startPrinter() {
        StandInPrinter.Settings settings = new StandInPrinter.Settings();
        // Each value below is asserted on exactly in a test, so changing one means changing its
        // assertion.
        settings.address = "00:11:22:33:44:88";
        settings.name = "Kitchen";
        settings.batteryLevel = 15;
        settings.supplySelectability = "A";
        settings.hostsThreshold = 2;
        // Non-zero, so the config read parses PAUSE_PRINTING as true.
        settings.pausePrinting = 1;
        // The MTU and ack period come back in the BLE interface-config response.
        settings.bleMtu = 180;
        settings.bleAckPeriod = 4;
        printer = StandInPrinter.start(settings);
    }

    @Test
    public void taggedResponsesCarryEveryFieldTheRequestAsked() throws Exception {
        ReadStatusRequestMessage status = new ReadStatusRequestMessage();
        for (StatusFields field : new StatusFields[]{StatusFields.SYSTEM_FLAGS, StatusFields.BATTERY_LEVEL, StatusFields.CURRENT_JOB,
                StatusFields.SUPPLY_SELECTABILITY, StatusFields.CAP_STATUS}) {
            status.addAttribute(field);
        }
        ReadStatusResponseMessage statusResponse = (ReadStatusResponseMessage) exchange(status);
        assertTrue(statusResponse.getSystemFlags().isTimeInvalid());
        assertTrue(statusResponse.getSystemFlags().isLowBattery());
        assertEquals(15, (int) statusResponse.getBatteryLevel());
        // No job has been sent, so the current job reads 0.
        assertEquals(0, (int) statusResponse.getCurrentJob());
        assertEquals("A", statusResponse.getSupplySelectability());
        assertEquals(CapStatus.CAPPED, statusResponse.getCapStatus());
        // Supply level was not in the request, so the parsed response leaves it null; only fields
        // asked for are filled.
        assertNull(statusResponse.getSupplyLevel());

        ReadSystemAttributeRequestMessage attributes = new ReadSystemAttributeRequestMessage();
        for (SystemAttributeFields field : new SystemAttributeFields[]{SystemAttributeFields.CUSTOM_NAME, SystemAttributeFields.DEVICE_ID,
                SystemAttributeFields.BLUETOOTH_MAC_ADDRESS, SystemAttributeFields.BORN_ON_DATE, SystemAttributeFields.DEVICE_SUPER_MODEL}) {
            attributes.addAttribute(field);
        }
        ReadSystemAttributeResponseMessage attributeResponse = (ReadSystemAttributeResponseMessage) exchange(attributes);
        assertEquals("Kitchen", attributeResponse.getCustomName());
        assertEquals(printer.settings.deviceId, attributeResponse.getDeviceId());
        assertEquals("00:11:22:33:44:88", attributeResponse.getDeviceBluetoothMacAddress());
        assertEquals(1700000000000L, (long) attributeResponse.getBornOnDate());
        assertEquals(19944, (int) attributeResponse.getDeviceSuperModel());

        ReadSystemConfigRequestMessage config = new ReadSystemConfigRequestMessage();
        config.addAttribute(SystemConfigAttribute.USER_COLOR);
        config.addAttribute(SystemConfigAttribute.PAUSE_PRINTING);
        config.addAttribute(SystemConfigAttribute.HOSTS_THRESHOLD);
        ReadSystemConfigResponseMessage configResponse = (ReadSystemConfigResponseMessage) exchange(config);
        // Only the green part of the user color is asserted.
        assertEquals((byte) 0x80, configResponse.getUserColor().getGreen());
        assertTrue(configResponse.getPausePrinting());
        assertEquals(2, (int) configResponse.getHostsThreshold());
        // Sleep timer was not asked for, so like the supply level above it stays null.
        assertNull(configResponse.getSleepTimer());
    }

    @Test
    public void interfaceConfigResponseIsReadAsItsInterface() throws Exception {
        // Set first, because the Classic response is asserted to carry the shadow adapter's
        // address as the host MAC.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:01");
        assertEquals("AA:BB:CC:DD:EE:01", ((BTCIFConfigResponseMessage) exchange(new BTCIFConfigRequestMessage())).getHostMac());
        BLEIFConfigResponseMessage ble = (BLEIFConfigResponseMessage) exchange(new BLEIFConfigRequestMessage());
        assertEquals(180, ble.getMtu());
        assertEquals(4, ble.getUpstreamAckPeriod());
        // MessageFactory gives null for these bytes rather than a message or an exception.
        assertNull(MessageFactory.getMessage(new HPLPPByteBuffer(new byte[]{0x0B, 0x03, 0x00, 0x00})));
    }

    @Test
    public void refusedRequestComesBackAsErrorForItsCommand() throws Exception {
        // The printer has no job 9, so it answers with an ErrorMessage instead of a drop response.
        ErrorMessage error = (ErrorMessage) exchange(new DropJobRequestMessage((short) 9));
        // The error names the command it refuses, so a caller can tell which request failed.
        assertEquals(BaseMessage.CommandCode.DROP_JOB_REQ, error.getCommand());
        assertEquals(StandInPrinter.ERROR_NOT_FOUND, error.getError());
    }

    /**
     * Serializes the request, lets the printer answer it and parses the answer.
     */
    private BaseMessage exchange(BaseMessage request) throws Exception {
        // 256 bytes of capacity is enough for every request in these tests.
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(256);
        request.serializeMessage(buffer);
        // flip switches the buffer from writing to reading, so copyRemainingData returns exactly
        // the serialized request.
        buffer.flip();
        byte[] answer = printer.answer(buffer.copyRemainingData());
        return MessageFactory.getMessage(new HPLPPByteBuffer(answer));
    }
}
