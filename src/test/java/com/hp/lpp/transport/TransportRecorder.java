/*
 * Collects each message, error and connection state a transport reports into one blocking queue,
 * so tests read them in arrival order. next waits up to five seconds and returns null if nothing
 * arrives, and analytics events are ignored.
 */
package com.hp.lpp.transport;

import com.hp.lpp.message.BaseMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps every message, error and state a transport reports, in order.
 */
class TransportRecorder implements TransportInterface.TransportInterfaceListener {
    final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(BaseMessage message) {
        received.add(message);
    }

    @Override
    public void onError(Exception e) {
        received.add(e);
    }

    @Override
    public void onStatusChanged(TransportInterface.ConnectedState state) {
        received.add(state);
    }

    @Override
    public void sendAnalyticsEvent(String category, String event, String label) {
    }

    Object next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }
}
