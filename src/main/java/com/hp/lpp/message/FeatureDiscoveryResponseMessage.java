/*
 * Parses the feature discovery reply as a file handle byte and a format byte, and maps the format
 * byte to FeatureTable.Format. Parsing fails if the format is not recognized.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Default response of a Feature Discovery
 */
public class FeatureDiscoveryResponseMessage extends BaseMessage {

    private byte mFileHandle;
    private FeatureTable.Format mDiscoveryFormat;

    public FeatureDiscoveryResponseMessage() {
        super(CommandCode.FEATURE_DISCOVERY_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        mFileHandle = buffer.readByte();
        // A null result from fromValue marks an unknown format byte.
        mDiscoveryFormat = FeatureTable.Format.fromValue(buffer.readByte());

        // Rejecting here means getDiscoveryFormat never returns null after a successful parse.
        // mFileHandle has already been set by the time this throws.
        if (mDiscoveryFormat == null) {
            throw new DeserializeParseException("Got invalid feature discovery format");
        }

    }

    public byte getFileHandle() {
        return mFileHandle;
    }

    public FeatureTable.Format getDiscoveryFormat() {
        return mDiscoveryFormat;
    }
}
