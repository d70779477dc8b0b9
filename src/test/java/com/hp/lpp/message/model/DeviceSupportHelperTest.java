package com.hp.lpp.message.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.lpp.util.HPLPPByteBuffer;

import org.junit.Test;

/**
 * DeviceSupportHelper's choice between the base table and the table the device sent.
 */
public class DeviceSupportHelperTest {

    @Test
    public void deviceTableDecidesAloneOnceSet() throws Exception {
        DeviceSupportHelper helper = new DeviceSupportHelper(new FeatureTable());
        assertArrayEquals(new byte[]{0x04, 4, 5}, readAttributes(helper));
        assertTrue(helper.supportsAction(TriggerActionIdentifier.RESUME_PRINT));

        helper.setFeatureTable(FeatureTable.createFromData(FeatureTableTest.deviceTable(), FeatureTable.Format.BINARY));
        assertArrayEquals(new byte[]{0x04, 4}, readAttributes(helper));
        assertFalse(helper.supportsAction(TriggerActionIdentifier.RESUME_PRINT));
        assertTrue(helper.supportsAction(TriggerActionIdentifier.REBOOT));
    }

    /**
     * The bytes of the read request the helper builds for the custom name and the serial number.
     */
    private static byte[] readAttributes(DeviceSupportHelper helper) {
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(16);
        helper.buildReadSystemAttribute(SystemAttributeFields.CUSTOM_NAME, SystemAttributeFields.SERIAL_NUMBER).serializeMessage(buffer);
        buffer.flip();
        return buffer.copyRemainingData();
    }
}
