/*
 * Builds the BLE interface configuration request, which is written as the command byte, then the
 * BLE interface code, then one acknowledgement period byte.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class BLEIFConfigRequestMessage extends BaseMessage {

    public BLEIFConfigRequestMessage() {
        super(CommandCode.IF_CONFIG_REQ);
    }

    byte ackPeriod;

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(BLE_INTERFACE_CODE);
        buffer.writeByte(this.ackPeriod);
    }

    public void setAckPeriod(int ackPeriod) {
        // The int is narrowed to one byte, so larger values wrap; for example, 300 is sent as 44.
        this.ackPeriod = (byte)ackPeriod;
    }
}
