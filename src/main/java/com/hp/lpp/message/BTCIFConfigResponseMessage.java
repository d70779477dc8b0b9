/*
 * Parses a BTC interface configuration response whose whole payload is a MAC address, which it
 * keeps as a string.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Interface configuration response for BTC, carrying the host MAC address.
 */
public class BTCIFConfigResponseMessage extends BaseMessage {

    public BTCIFConfigResponseMessage() {
        super(CommandCode.IF_CONFIG_RSP);
    }

    private String mHostMac;

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        // The BLE response uses the same IF_CONFIG_RSP code, so the response class chosen decides
        // how this payload is read.
        mHostMac = buffer.readMacAddress();
    }

    public String getHostMac() {
        return mHostMac;
    }
}
