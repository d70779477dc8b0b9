package com.hp.lpp.transport;

import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * A link to one device that carries messages in the transport's own envelope. Implemented by the
 * Bluetooth LE and the Bluetooth Classic transports.
 */
public interface TransportInterface {

    /**
     * Number of envelope bytes the transport adds around a message.
     */
    int getMaxEnvelopeSize();

    ConnectedState getConnectedState();

    /**
     * Parses the next message out of received bytes, or returns null when none is complete.
     */
    BaseMessage removeEnvelope(HPLPPByteBuffer buffer);

    void sendMessage(BaseMessage message);

    void pairInterface(TransportInterfacePairingListener transportInterfacePairingListener);

    void connect();

    void disconnect();

    boolean isConnected();

    void setMaxTargetMessageSize(int maxSize);

    /**
     * Link state as reported to the controller. The default toString is relied on by callers that
     * compare the name.
     */
    enum ConnectedState {
        CONNECTED, CONNECTING, DISCONNECTED
    }

    enum OnboardingState {
        READY, DISCONNECTED, PAIRING, GATHERING_INFO, CONNECTING
    }

    /**
     * BTC_INJECTED_SOCKET is a classic link built on a socket that the device opened towards us.
     */
    enum Mode {
        BLE, BTC, BTC_INJECTED_SOCKET
    }

    interface TransportInterfaceListener {
        void onMessage(BaseMessage message);

        void onError(Exception e);

        void onStatusChanged(ConnectedState state);

        void sendAnalyticsEvent(String category, String event, String label);
    }

    interface TransportInterfacePairingListener {
        void onPaired();

        void onError(Exception e);
    }
}
