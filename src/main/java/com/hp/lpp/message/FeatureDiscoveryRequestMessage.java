package com.hp.lpp.message;

/**
 * Message used to make a feature discovery request to the target.
 */

public class FeatureDiscoveryRequestMessage extends RequestMessage<FeatureDiscoveryResponseMessage> {
    /**
     * There is no payload; only the command code byte is sent.
     */
    public FeatureDiscoveryRequestMessage() {
        super(CommandCode.FEATURE_DISCOVERY_REQ);
    }
}
