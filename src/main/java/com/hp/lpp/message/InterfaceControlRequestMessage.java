/*
 * Builds the interface control request, whose payload depends on the interface identifier. For BTC
 * it adds a request byte, plus a MAC and an int UUID when the request is UUID reconnect. For BLE
 * it adds a request byte, and for any other identifier nothing follows the identifier. The setters
 * change fields that serializeMessage reads later.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Message used to request from the printer to start the advertising/connection process
 */

public class InterfaceControlRequestMessage extends RequestMessage<InterfaceControlResponseMessage> {

    public InterfaceControlRequestMessage(byte interfaceIdentifier) {
        super(CommandCode.IF_CTRL_REQ);

        this.interfaceIdentifier = interfaceIdentifier;
    }

    public static final byte BTC_REQUEST_LISTEN = 0x01;
    public static final byte BTC_REQUEST_UUID_RECONNECT = 0x03;

    public static final byte BLE_REQUEST_FAST = 0x01;

    private byte interfaceIdentifier;
    /**
     * With these defaults, a request built without setter calls sends BTC_REQUEST_LISTEN for BTC
     * or BLE_REQUEST_FAST for BLE.
     */
    private byte btcRequest = BTC_REQUEST_LISTEN;
    private byte bleRequest = BLE_REQUEST_FAST;

    //BTC_REQUEST_UUID_RECONNECT params
    private String connectMac;
    /**
     * Written only for BTC_REQUEST_UUID_RECONNECT, after connectMac.
     */
    private int connectUUID;


    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(interfaceIdentifier);

        // The identifier is compared with BaseMessage's interface codes. For example, identifier
        // 0x02 with btcRequest 0x03 writes the command byte, 0x02, 0x03, the MAC, and then the
        // UUID.
        if (interfaceIdentifier == BTC_INTERFACE_CODE) {

            buffer.writeByte(btcRequest);
            if (btcRequest == BTC_REQUEST_UUID_RECONNECT) {
                // Reached only for UUID reconnect, so setConnectMac and setConnectUUID must be
                // called first in that case.
                buffer.writeMAC(connectMac);
                buffer.writeInt(connectUUID);
            }
        } else if (interfaceIdentifier == BLE_INTERFACE_CODE) {
            buffer.writeByte(bleRequest);
        }
    }

    public void setInterfaceIdentifier(byte interfaceIdentifier) {
        this.interfaceIdentifier = interfaceIdentifier;
    }

    public void setBtcRequest(byte btcRequest) {
        this.btcRequest = btcRequest;
    }

    public void setBleRequest(byte bleRequest) {
        this.bleRequest = bleRequest;
    }

    public void setConnectMac(String connectMac) {
        this.connectMac = connectMac;
    }

    public void setConnectUUID(int connectUUID) {
        this.connectUUID = connectUUID;
    }
}
