/*
 * Parses the BLE interface configuration response as a short MTU followed by a one-byte upstream
 * acknowledgement period, read in that order.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

public class BLEIFConfigResponseMessage extends BaseMessage {

    public BLEIFConfigResponseMessage() {
        super(CommandCode.IF_CONFIG_RSP);
    }

    short mtu;
    byte upstreamAckPeriod;

    @Override
    public void deserializeMessage(HPLPPByteBuffer buffer) throws DeserializeParseException {
        // Reads start at the buffer's current position, because the base deserializer consumes
        // nothing before this.
        mtu = buffer.readShort();
        upstreamAckPeriod = buffer.readByte();
    }

    public short getMtu() {
        return mtu;
    }

    public byte getUpstreamAckPeriod() {
        return upstreamAckPeriod;
    }
}
