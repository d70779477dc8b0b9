/*
 * Builds a binary feature table the way a printer sends one and checks FeatureTable.createFromData
 * on it. deviceTable is also used by DeviceSupportHelperTest. One test checks that each listed
 * entry is supported and unlisted ones are not. The other checks that a table cut short is refused
 * with HPLPPException.
 */
package com.hp.lpp.message.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * FeatureTable.createFromData on a binary table as a printer sends it.
 */
public class FeatureTableTest {

    /**
     * Version 7 with one job property, system attribute, status field and trigger action, no
     * config attributes, update types or timings, two metrics databases and one palette color.
     */
    static byte[] deviceTable() {
        HPLPPByteBuffer out = new HPLPPByteBuffer(64);
        // Layout: a version short, then for each section a count byte followed by that many
        // entries; trigger actions are shorts, palette colors are variable-length strings, and a
        // zero count leaves a section empty.
        out.writeShort((short) 7)
                .writeByte((byte) 1).writeByte(JobPropertyFields.NUM_COPIES.getValue())
                .writeByte((byte) 1).writeByte(SystemAttributeFields.CUSTOM_NAME.getValue())
                .writeByte((byte) 1).writeByte(StatusFields.BATTERY_LEVEL.getValue())
                .writeByte((byte) 0)
                .writeByte((byte) 1).writeShort(TriggerActionIdentifier.REBOOT.getValue())
                .writeByte((byte) 0)
                .writeByte((byte) 0)
                .writeByte((byte) 2).writeByte((byte) 2).writeByte((byte) 3)
                .writeByte((byte) 1).writeStringVariableLength("#FF8000")
                .writeByte((byte) 0);
        // Flip and copy give an array exactly as long as the table, with no spare capacity.
        out.flip();
        return out.copyRemainingData();
    }

    @Test
    public void binaryTableSupportsWhatItListsAndNothingElse() throws Exception {
        FeatureTable table = FeatureTable.createFromData(deviceTable(), FeatureTable.Format.BINARY);
        // Version 7 comes from the table's first short.
        assertEquals(7, (short) table.getVersion());
        assertTrue(table.supportsJobProperty(JobPropertyFields.NUM_COPIES));
        assertFalse(table.supportsJobProperty(JobPropertyFields.JOB_NAME));
        assertTrue(table.supportsSystemAttribute(SystemAttributeFields.CUSTOM_NAME));
        assertTrue(table.supportsStatusField(StatusFields.BATTERY_LEVEL));
        assertFalse(table.supportsSystemConfig(SystemConfigAttribute.USER_COLOR));
        assertTrue(table.supportsTriggerAction(TriggerActionIdentifier.REBOOT.getValue()));
        assertFalse(table.supportsTriggerAction(TriggerActionIdentifier.RESUME_PRINT.getValue()));
        assertFalse(table.supportsUpdateType(UpdateTypeIdentifier.BACKGROUND));
        // Count 2 followed by bytes 2 and 3 gives the two metrics databases, in order.
        assertEquals(Arrays.asList((byte) 2, (byte) 3), table.getMetricsDatabases());
        assertEquals(List.of("#FF8000"), table.getColorPalette());
        // The final zero count leaves the second palette empty.
        assertTrue(table.getColorPaletteUX().isEmpty());
    }

    @Test
    public void truncatedTableIsRefused() {
        byte[] table = deviceTable();
        // Cutting the last 3 bytes ends the data partway through the palette sections, and parsing
        // must throw rather than return a partial table.
        assertThrows(HPLPPException.class, () -> FeatureTable.createFromData(Arrays.copyOf(table, table.length - 3), FeatureTable.Format.BINARY));
    }
}
