/*
 * Callbacks for connection, disconnection, write completion, received data, I/O errors and
 * analytics events.
 */
package com.hp.lpp.transport;

import java.io.IOException;

public interface BluetoothCommListener {

    void onConnect();

    void onDisconnect();

    void onCharacteristicWrite();

    void onData(byte[] data);

    void onError(IOException e);

    void sendAnalyticsEvent(String category, String event, String label);
}
