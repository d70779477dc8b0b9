package com.hp.lpp.message.model;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * What a device supports: the codes of the job properties, system attributes, status fields,
 * system config attributes, trigger actions, update types and update timings it handles, the
 * metrics databases it keeps, and its color palette.
 */
public class FeatureTable {

    /**
     * Null for the base table; a parsed table carries the device's feature set version.
     */
    private Short mVersion;
    private final List<Byte> mJobProperties = new ArrayList<>();
    private final List<Byte> mSystemAttributes = new ArrayList<>();
    private final List<Byte> mStatusFields = new ArrayList<>();
    private final List<Byte> mSystemConfigs = new ArrayList<>();
    private final List<Short> mTriggerActions = new ArrayList<>();
    private final List<Integer> mUpdateTypes = new ArrayList<>();
    private final List<Byte> mUpdateTimings = new ArrayList<>();
    private final List<Byte> mMetricsDatabases = new ArrayList<>();
    private final List<String> mColorPalette = new ArrayList<>();
    private final List<String> mColorPaletteUX = new ArrayList<>();

    /**
     * The base table: supports every job property, system attribute, status field, system config
     * attribute, trigger action, update type and update timing this library names. It has no
     * version, no metrics databases and no color palette.
     */
    public FeatureTable() {
        for (JobPropertyFields field : JobPropertyFields.values()) {
            mJobProperties.add(field.getValue());
        }
        for (SystemAttributeFields field : SystemAttributeFields.values()) {
            mSystemAttributes.add(field.getValue());
        }
        for (StatusFields field : StatusFields.values()) {
            mStatusFields.add(field.getValue());
        }
        for (SystemConfigAttribute attribute : SystemConfigAttribute.values()) {
            mSystemConfigs.add(attribute.getValue());
        }
        for (TriggerActionIdentifier action : TriggerActionIdentifier.values()) {
            mTriggerActions.add(action.getValue());
        }
        for (UpdateTypeIdentifier type : UpdateTypeIdentifier.values()) {
            mUpdateTypes.add(type.getValue());
        }
        for (UpdateTimingIdentifier timing : UpdateTimingIdentifier.values()) {
            mUpdateTimings.add(timing.getValue());
        }
    }

    private FeatureTable(Short version) {
        mVersion = version;
    }

    /**
     * A null format throws NullPointerException from the switch.
     */
    public static FeatureTable createFromData(final byte[] data, final Format format) throws HPLPPException {
        switch (format) {
            case BINARY:
                return createFromBinary(data);
            default:
                throw new HPLPPException("Unrecognized feature table format " + format);
        }
    }

    /**
     * Layout, little-endian like every message: the version (short), then in this order the job
     * properties, system attributes, status fields, system config attributes, trigger actions,
     * update types, update timings, metrics databases, color palette and UX color palette. Each
     * list is an unsigned count byte followed by that many entries: bytes, except shorts for the
     * trigger actions, ints for the update types, and length-prefixed strings (as readString
     * reads them) for the two palettes.
     */
    private static FeatureTable createFromBinary(final byte[] data) throws HPLPPException {
        try {
            HPLPPByteBuffer buf = new HPLPPByteBuffer(data);
            FeatureTable table = new FeatureTable(buf.readShort());
            readBytes(buf, table.mJobProperties);
            readBytes(buf, table.mSystemAttributes);
            readBytes(buf, table.mStatusFields);
            readBytes(buf, table.mSystemConfigs);
            for (int count = buf.readByteAsInt(); count > 0; count--) {
                table.mTriggerActions.add(buf.readShort());
            }
            for (int count = buf.readByteAsInt(); count > 0; count--) {
                table.mUpdateTypes.add(buf.readInt());
            }
            readBytes(buf, table.mUpdateTimings);
            readBytes(buf, table.mMetricsDatabases);
            for (int count = buf.readByteAsInt(); count > 0; count--) {
                table.mColorPalette.add(buf.readString());
            }
            for (int count = buf.readByteAsInt(); count > 0; count--) {
                table.mColorPaletteUX.add(buf.readString());
            }
            return table;
        } catch (final Exception e) {
            throw new HPLPPException("Failure parsing binary feature table", e);
        }
    }

    private static void readBytes(HPLPPByteBuffer buf, List<Byte> list) {
        for (int count = buf.readByteAsInt(); count > 0; count--) {
            list.add(buf.readByte());
        }
    }

    public Short getVersion() {
        return mVersion;
    }

    /**
     * The job property codes, see JobPropertyFields.
     */
    public List<Byte> getJobProperties() {
        return mJobProperties;
    }

    public boolean supportsJobProperty(JobPropertyFields field) {
        return mJobProperties.contains(field.getValue());
    }

    public boolean supportsSystemAttribute(SystemAttributeFields field) {
        return mSystemAttributes.contains(field.getValue());
    }

    public boolean supportsStatusField(StatusFields field) {
        return mStatusFields.contains(field.getValue());
    }

    public boolean supportsSystemConfig(SystemConfigAttribute attribute) {
        return mSystemConfigs.contains(attribute.getValue());
    }

    public boolean supportsTriggerAction(short action) {
        return mTriggerActions.contains(action);
    }

    public boolean supportsUpdateType(UpdateTypeIdentifier type) {
        return mUpdateTypes.contains(type.getValue());
    }

    public boolean supportsUpdateTiming(UpdateTimingIdentifier timing) {
        return mUpdateTimings.contains(timing.getValue());
    }

    /**
     * True when the table lists at least one palette color.
     */
    public boolean supportsColorPalette() {
        return !mColorPalette.isEmpty();
    }

    public List<String> getColorPalette() {
        return mColorPalette;
    }

    public List<String> getColorPaletteUX() {
        return mColorPaletteUX;
    }

    /**
     * The dataset codes of the metrics databases, as sent in ReadMetricsDatabaseRequest.
     */
    public List<Byte> getMetricsDatabases() {
        return mMetricsDatabases;
    }

    public enum Format {
        BINARY((byte) 0x01);

        private byte mValue;

        Format(final byte value) {
            mValue = value;
        }

        public byte getValue() {
            return mValue;
        }

        /**
         * Any byte other than 0x01 returns null.
         */
        public static Format fromValue(byte value) {
            for (Format format : Format.values()) {
                if (format.getValue() == value) {
                    return format;
                }
            }
            return null;
        }
    }
}
