/*
 * Runs request/response traffic with one Bluetooth target over a BTC or BLE transport, with one
 * request in flight at a time. Each connection first sends a connection-setup request that
 * announces a 4096-byte host limit. Its reply sets the target's maximum message size and opens the
 * queue. Queue changes, responses and status events are posted to a private HandlerThread, so
 * those paths touch currentMessage, messageQueue and finishedConnSetup on that thread. Every sent
 * request arms a timeout that disconnects and fails it, and a RETRY error from the target resends
 * it after a growing delay, up to five times.
 */
package com.hp.lpp.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.hp.lpp.HPLPPOverrideOptions;
import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.exception.TimeoutException;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.ConnSetupRequestMessage;
import com.hp.lpp.message.ConnSetupResponseMessage;
import com.hp.lpp.message.ErrorMessage;
import com.hp.lpp.message.MessageQueueItem;
import com.hp.lpp.message.RequestListener;
import com.hp.lpp.message.TargetEventMessage;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Controller {
    private static final String LOG_TAG = "HPLPPController";

    /**
     * Most resends allowed for one request before it is failed as timed out.
     */
    private static final int MESSAGE_RETRY_COUNT = 5;
    /**
     * The nth retry waits n times this, so the first waits 100 ms and the fifth waits 500 ms.
     */
    private static final long MESSAGE_RETRY_DELAY_INC = 100;

    private Context context;

    private ConnectionListener connectionListener;
    private MessageListener messageListener;
    private Queue<MessageQueueItem> messageQueue;

    private HandlerThread handlerThread;
    private Handler mHandler;
    /**
     * False until the setup reply is accepted; operateQueue sends nothing from the queue before
     * then.
     */
    private boolean finishedConnSetup;
    /**
     * The one request awaiting a response; null when nothing is in flight.
     */
    private MessageQueueItem currentMessage;
    protected BluetoothDevice device;
    private TransportInterface.Mode mode;
    /**
     * Largest message this host accepts, announced to the target in the setup request.
     */
    private static final short MAX_HOST_MESSAGE = 4096;
    private static final int DEFAULT_TARGET_MESSAGE_SIZE = 128;
    /**
     * Stays at 128 until a setup reply gives the target's real limit.
     */
    private int targetMaxMessageSize = DEFAULT_TARGET_MESSAGE_SIZE;

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The handler thread is started before the transport is created, so a status callback from the
     * transport always has a handler to post to. In BTC_INJECTED_SOCKET mode the transport stays
     * null until setupInjectedTransportInterface is called.
     */
    public Controller(Context context, BluetoothDevice device, ConnectionListener connectionListener, MessageListener messageListener, TransportInterface.Mode mode) {
        this.mode = mode;
        this.context = context;
        this.connectionListener = connectionListener;
        this.messageListener = messageListener;
        this.device = device;
        messageQueue = new LinkedList<>();
        startThread();
        if (mode == TransportInterface.Mode.BTC) {
            transportInterface = new BTCTransportInterface(context, device, getTransportInterfaceListener());
        } else if (mode == TransportInterface.Mode.BLE) {
            transportInterface = new BLETransportInterface(context, device, getTransportInterfaceListener());
        }
    }

    public Controller(Context context, BluetoothDevice device, ConnectionListener connectionListener, TransportInterface.Mode mode) {
        this(context, device, connectionListener, null, mode);
    }

    public int getTargetMaxMessageSize() {
        return targetMaxMessageSize;
    }

    public TransportInterface.Mode getMode() {
        return mode;
    }

    /**
     * Has an effect only in injected-socket mode; in other modes the call is ignored.
     */
    public void setupInjectedTransportInterface(BluetoothSocket socket) {
        if (mode == TransportInterface.Mode.BTC_INJECTED_SOCKET) {
            transportInterface = new BTCTransportInterface(context, socket, getTransportInterfaceListener());
        }
    }

    /**
     * post, postDelayed and removeCallbacks take the read lock, while startThread and dispose take
     * the write lock. This stops mHandler from being nulled while a post is in progress.
     */
    private ReentrantReadWriteLock mLifecycleLock = new ReentrantReadWriteLock();

    private void startThread() {
        // Synchronize use of the mLifecycleLock.writeLock in order to ensure
        // the order in which the following instructions are processed.
        mLifecycleLock.writeLock().lock();
        handlerThread = new HandlerThread("HPLPPControllerHandlerThread-" + mode.toString());
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mLifecycleLock.writeLock().unlock();
    }

    /**
     * Runs on the handler thread when the transport reports CONNECTED. The setup request skips the
     * queue and is sent directly, with its own timeout like any other request.
     */
    private void connSetup() {
        post(() -> {
            if (currentMessage == null) {
                Log.d(LOG_TAG, "Run connection setup on: " + mode);
                ConnSetupRequestMessage connSetupRequestMessage = new ConnSetupRequestMessage();
                connSetupRequestMessage.setMaxHostMessageSize(MAX_HOST_MESSAGE);
                currentMessage = connSetupRequestMessage.createQueueItem(new RequestListener<ConnSetupResponseMessage>() {
                    @Override
                    public void onError(Exception e) {
                        // A failed setup, timeout included, ends the connection.
                        transportInterface.disconnect();
                    }

                    @Override
                    public void onResponse(ConnSetupResponseMessage result) {
                        byte currentSecurityLevel = result.getCurrentSecurityLevel();
                        short maximumTargetMessageSize = result.getMaximumTargetMessageSize();
                        Log.d(LOG_TAG, "connection setup response: " + currentSecurityLevel + " " + maximumTargetMessageSize);
                        // A limit no larger than the transport's header leaves no room for a
                        // payload, so the link is dropped. With the BTC header of 8, a reply of 8
                        // disconnects and a reply of 128 is accepted.
                        if (maximumTargetMessageSize - transportInterface.getMaxEnvelopeSize() <= 0) {
                            transportInterface.disconnect();
                        } else {
                            targetMaxMessageSize = maximumTargetMessageSize;
                            transportInterface.setMaxTargetMessageSize(maximumTargetMessageSize);
                            connectionListener.onConnSetupComplete(maximumTargetMessageSize);
                            // The flag is set before operateQueue, so requests queued while setup
                            // ran are sent now.
                            finishedConnSetup = true;
                            operateQueue();
                        }
                    }
                });
            } else {
                Log.d(LOG_TAG, "Unable to run conn_setup");
            }
            sendMessage(currentMessage);
        });
    }

    private TransportInterface transportInterface;

    /**
     * Once dispose has run, the thread is null and the item is dropped without notice.
     */
    public void queueMessage(MessageQueueItem item) {
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null && handlerThread.getState() != Thread.State.TERMINATED) {
            post(() -> {
                messageQueue.add(item);
                operateQueue();
            });
        }
    }

    public void connect() {
        if (!transportInterface.isConnected()) {
            Log.d(LOG_TAG, String.format("Controller %s %s calling CONNECT", mode, device.getAddress()));
            transportInterface.connect();
        }
    }

    /**
     * Sends the next queued request only when the link is up, setup is done and nothing is in
     * flight. Every path that clears currentMessage calls this again.
     */
    private void operateQueue() {
        if (transportInterface != null
                && transportInterface.isConnected()
                && finishedConnSetup
                && currentMessage == null
                && !messageQueue.isEmpty()) {
            currentMessage = messageQueue.remove();
            sendMessage(currentMessage);
        }
    }

    /**
     * Used whenever a response, retry or error settles a request, so its pending timeout cannot
     * fire later.
     */
    private void cancelMessageTimeout(MessageQueueItem message) {
        if (message.getTimeoutRunnable() != null) {
            removeCallbacks(message.getTimeoutRunnable());
        }
    }

    /**
     * Sends the message and then arms its timeout. The same item is passed in again for each
     * retry.
     */
    private void sendMessage(MessageQueueItem message) {
        transportInterface.sendMessage(message.getMessage());
        message.setTimeoutRunnable(new Runnable() {
            final MessageQueueItem sentItem = message;
            // Snapshot of the retry count at send time. If the item has been retried since, its
            // count has changed and this runnable does nothing.
            final int retryCountValue = message.getRetryCount();
            @Override
            public void run() {
                if (sentItem == message) {
                    // It fires only if no response has marked the item as run. It then
                    // disconnects, clears all queue state and fails the request with
                    // TimeoutException.
                    if (!sentItem.hasMessageRun() && sentItem.getRetryCount() == retryCountValue) {
                        Log.d(LOG_TAG, "Message timed out: " + sentItem.getMessage().getCommandCode());
                        disconnect();
                        cleanup();
                        sentItem.getListener().onError(new TimeoutException());
                    }
                }
            }
        });
        // When timeouts are disabled globally, a request waits for its response with no limit.
        if (!HPLPPOverrideOptions.getInstance().isDisableTimeouts()) {
            postDelayed(message.getTimeoutRunnable(), message.getTimeout());
        }
    }

    /**
     * After dispose the handler is null, so the runnable is logged and dropped.
     */
    private void post(Runnable runnable) {
        mLifecycleLock.readLock().lock();
        if (mHandler != null) {
            mHandler.post(runnable);
        } else {
            Log.w(LOG_TAG, String.format("Controller %s %s null handler", mode, device.getAddress()));
        }
        mLifecycleLock.readLock().unlock();
    }

    private void postDelayed(Runnable runnable, long delayMillis) {
        mLifecycleLock.readLock().lock();
        if (mHandler != null) {
            mHandler.postDelayed(runnable, delayMillis);
        }
        mLifecycleLock.readLock().unlock();
    }

    private void removeCallbacks(Runnable runnable) {
        mLifecycleLock.readLock().lock();
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        mLifecycleLock.readLock().unlock();
    }

    /**
     * Does nothing when there is no transport or it already reports DISCONNECTED.
     */
    public void disconnect() {
        if (transportInterface != null
                && transportInterface.getConnectedState() != TransportInterface.ConnectedState.DISCONNECTED) {
            transportInterface.disconnect();
        }
    }

    /**
     * Resets per-connection state so the next connection runs setup again. Queued requests are
     * dropped without their listeners being told.
     */
    public void cleanup() {
        Log.d(LOG_TAG, "Clean up after disconnect/error: " + mode);
        currentMessage = null;
        finishedConnSetup = false;
        messageQueue.clear();
    }

    /**
     * Disconnects first, then quits the thread under the write lock. Runnables still waiting in
     * the handler are not run after the quit.
     */
    public void dispose() {
        disconnect();
        // Synchronize use of the mLifecycleLock.writeLock in order to ensure
        // the order in which the following instructions are processed.
        mLifecycleLock.writeLock().lock();
        Log.d(LOG_TAG, String.format("Controller %s %s disposed", mode, device.getAddress()));
        if (handlerThread != null) {
            handlerThread.quit();
            mHandler = null;
            handlerThread = null;
        }
        mLifecycleLock.writeLock().unlock();
    }

    public void interfacePair(TransportInterface.TransportInterfacePairingListener transportInterfacePairingListener) {
        transportInterface.pairInterface(transportInterfacePairingListener);
    }

    /**
     * Every transport callback is moved onto the handler thread before it touches the queue state.
     */
    private TransportInterface.TransportInterfaceListener getTransportInterfaceListener() {
        return new TransportInterface.TransportInterfaceListener() {

            @Override
            public void onMessage(BaseMessage message) {
                post(() -> {
                    // Target events are not requests' replies, so they go to the message listener
                    // and leave currentMessage alone.
                    if (message.getCommandCode() == BaseMessage.CommandCode.TARGET_EVT) {
                        if (messageListener != null) {
                            messageListener.onTargetEventMessage((TargetEventMessage) message);
                        }
                    } else {
                        // A response that arrives with no request in flight is ignored.
                        if (currentMessage != null) {
                            boolean doContinue = true;
                            boolean retry = false;
                            if (message.getCommandCode() == BaseMessage.CommandCode.ERROR) {
                                ErrorMessage errorMessage = (ErrorMessage) message;
                                // An error for a different command is logged, and the current
                                // request is dropped without notifying its listener. The next
                                // queued request is then sent.
                                if (errorMessage.getCommand() != currentMessage.getMessage().getCommandCode()) {
                                    Log.e(LOG_TAG, "error command code doesn't match");
                                    doContinue = false;
                                } else if (errorMessage.getError() == HPLPPException.RETRY_ERROR) {
                                    // error code 18: the target asks for the request to be resent
                                    retry = true;
                                    doContinue = false;
                                } else {
                                    // Any other error for this command fails the request, using an
                                    // error object built by the request message.
                                    if (currentMessage.getListener() != null) {
                                        //noinspection unchecked
                                        currentMessage.getListener().onError(currentMessage.getMessage().createErrorResponse(errorMessage.getError()));
                                    }
                                }
                            } else {
                                if (currentMessage.getListener() != null) {
                                    //noinspection unchecked
                                    currentMessage.getListener().onData(message);
                                }
                            }

                            // The request stays current during a retry, and returning here keeps
                            // it from being cleared. The resend happens only if it is still the
                            // current request when the delay is over.
                            if (retry) {
                                // Example: the first RETRY raises the count to 1 and resends after
                                // 100 ms. A sixth RETRY finds the count already at 5 and fails the
                                // request.
                                if (currentMessage.getRetryCount() < MESSAGE_RETRY_COUNT) {
                                    currentMessage.incrementRetryCount();
                                    Log.w(LOG_TAG, "Got RETRY, issuing retry number " + currentMessage.getRetryCount());
                                    cancelMessageTimeout(currentMessage);
                                    final MessageQueueItem retried = currentMessage;
                                    // The old timeout was cancelled above. sendMessage arms a new
                                    // timeout when the resend goes out.
                                    postDelayed(() -> {
                                        if (currentMessage == retried) {
                                            sendMessage(retried);
                                        }
                                    }, currentMessage.getRetryCount() * MESSAGE_RETRY_DELAY_INC);
                                    return;
                                } else {
                                    // The timeout runnable is run at once instead of waiting. Its
                                    // retry count still matches and the item is not marked run, so
                                    // it disconnects, cleans up and reports TimeoutException.
                                    Log.e(LOG_TAG, "message timed out due to too many retries");
                                    cancelMessageTimeout(currentMessage);
                                    if (currentMessage.getTimeoutRunnable() != null) {
                                        currentMessage.getTimeoutRunnable().run();
                                    }
                                }
                            }

                            // A settled request has its timeout cancelled and is marked run, so a
                            // timeout that is already running does nothing.
                            if (doContinue) {
                                cancelMessageTimeout(currentMessage);
                                currentMessage.setMessageRun(true);
                            }

                            // The request is settled, so the slot is freed and the next queued
                            // request can go.
                            currentMessage = null;
                            operateQueue();
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // The current request is marked run so its timeout will not also fire, then all
                // state is reset. The connection listener is told at once, on the caller's thread.
                post(() -> {
                    if (currentMessage != null) {
                        currentMessage.setMessageRun(true);
                    }
                    disconnect();
                    cleanup();
                });
                connectionListener.onError(e);
            }

            @Override
            public void onStatusChanged(TransportInterface.ConnectedState state) {
                Log.d(LOG_TAG, "Controller " + mode + ", " + state);
                // CONNECTED starts setup on the handler thread, and DISCONNECTED resets queue
                // state there.
                if (state == TransportInterface.ConnectedState.CONNECTED) {
                    post(() -> connSetup());
                } else if (state == TransportInterface.ConnectedState.DISCONNECTED) {
                    post(() -> cleanup());
                }
                // The transport is asked again for its state rather than the value passed in.
                connectionListener.onConnectedStateChanged(getConnectedState());
            }

            @Override
            public void sendAnalyticsEvent(String category, String event, String label) {
                connectionListener.sendAnalyticsEvent(category, event, label);
            }
        };
    }

    /**
     * Without a transport, as in injected-socket mode before setup, the state reads as
     * DISCONNECTED.
     */
    public TransportInterface.ConnectedState getConnectedState() {
        if (transportInterface != null) {
            return transportInterface.getConnectedState();
        } else {
            return TransportInterface.ConnectedState.DISCONNECTED;
        }
    }

    public interface ConnectionListener {
        void onConnSetupComplete(int maximumTargetMessageSize);

        void onConnectedStateChanged(TransportInterface.ConnectedState connectedState);

        void onError(Exception e);

        void sendAnalyticsEvent(String category, String event, String label);
    }

    public interface MessageListener {
        void onTargetEventMessage(TargetEventMessage targetEventMessage);
    }

}
