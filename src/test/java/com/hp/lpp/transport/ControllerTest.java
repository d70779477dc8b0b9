/*
 * Runs Controller over an injected Bluetooth Classic socket whose printer end PrinterEnd plays.
 * Each test starts once the host's setup request has been read. It answers that request with a
 * 0x25 frame carrying the printer's size limit, then queues drop-job requests through queue. The
 * tests check that only one request is outstanding, that error 18 is resent, that an error naming
 * another request code is not reported, and that an unanswered request times out and drops the
 * link. Listener events collect in events for waitFor. Delays on background handlers pass only
 * when advanceUntil moves Robolectric's clock.
 */
package com.hp.lpp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.exception.TimeoutException;
import com.hp.lpp.message.DropJobRequestMessage;
import com.hp.lpp.message.DropJobResponseMessage;
import com.hp.lpp.message.MessageQueueItem;
import com.hp.lpp.message.RequestListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Controller's request queue over a Bluetooth Classic link whose printer end the test plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /** The connection setup request, announcing the host's limit of 4096 bytes. */
    private static final byte[] SETUP = {0x24, 0x00, 0x10};
    private final PrinterEnd printer = new PrinterEnd();
    /**
     * Listener callbacks add from other threads while waitFor scans the list, so the list must
     * allow both at once.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Controller controller;

    @Before
    public void connect() throws Exception {
        controller = new Controller(RuntimeEnvironment.getApplication(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"),
                new Controller.ConnectionListener() {
                    @Override
                    public void onConnSetupComplete(int maximumTargetMessageSize) {
                        events.add(maximumTargetMessageSize);
                    }

                    @Override
                    public void onConnectedStateChanged(TransportInterface.ConnectedState connectedState) {
                        events.add(connectedState);
                    }

                    @Override
                    public void onError(Exception e) {
                        events.add(e);
                    }

                    @Override
                    public void sendAnalyticsEvent(String category, String event, String label) {
                    }
                }, TransportInterface.Mode.BTC_INJECTED_SOCKET);
        // The printer's socket is injected before connect, so the link runs over PrinterEnd.
        controller.setupInjectedTransportInterface(printer.socket);
        controller.connect();
        // The setup request ends in 0x00 0x10, which is 4096 read low byte first.
        assertArrayEquals(SETUP, printer.request(5000));
    }

    @After
    public void dispose() {
        controller.dispose();
    }

    @Test
    public void oneRequestInFlightOnceSetupHasSetTheLimit() throws Exception {
        BlockingQueue<Object> first = queue(1);
        BlockingQueue<Object> second = queue(2);
        // Two requests are queued, but nothing goes out until setup is answered.
        assertNull(printer.request(300));
        // The setup answer gives 64 as the printer's limit; the listener reports it and
        // getTargetMaxMessageSize returns it.
        printer.send(PrinterEnd.frame(0x25, 64, 0, 0));
        // A drop job request is code 0x32 followed by the job ID as two bytes, low first: job 1
        // gives 0x32 1 0.
        assertArrayEquals(new byte[]{0x32, 1, 0}, printer.request(5000));
        // Request 2 is held while request 1 is unanswered.
        assertNull(printer.request(300));
        assertTrue(events.contains(64));
        assertEquals(64, controller.getTargetMaxMessageSize());

        // A 0x33 frame answers the drop job, and only after it does request 2 go out.
        printer.send(PrinterEnd.frame(0x33));
        assertTrue(first.poll(5, TimeUnit.SECONDS) instanceof DropJobResponseMessage);
        assertArrayEquals(new byte[]{0x32, 2, 0}, printer.request(5000));
        printer.send(PrinterEnd.frame(0x33));
        assertTrue(second.poll(5, TimeUnit.SECONDS) instanceof DropJobResponseMessage);
    }

    @Test
    public void setupLimitWithNoRoomForPayloadDropsTheLink() throws Exception {
        queue(1);
        // A limit of 8 leaves no room for a payload, so the link drops, the size stays 128 and the
        // queued request is never sent.
        printer.send(PrinterEnd.frame(0x25, 8, 0, 0));
        waitFor(TransportInterface.ConnectedState.DISCONNECTED);
        assertEquals(128, controller.getTargetMaxMessageSize());
        assertNull(printer.request(300));
    }

    @Test
    public void errorEighteenIsRetriedFiveTimesThenTimesOut() throws Exception {
        finishSetup();
        BlockingQueue<Object> answers = queue(1);
        // Attempts 0 to 5 make six sends: the first and five resends. The sixth error 18 ends in a
        // TimeoutException and a disconnect.
        for (int attempt = 0; attempt <= 5; attempt++) {
            // Each resend waits on a delay posted to a background handler, so the clock must be
            // advanced until the request appears.
            assertArrayEquals("attempt " + attempt, new byte[]{0x32, 1, 0}, advanceUntil(() -> printer.request(5)));
            printer.send(PrinterEnd.frame(0x01, 0x32, 18));
        }
        assertTrue(answers.poll(5, TimeUnit.SECONDS) instanceof TimeoutException);
        waitFor(TransportInterface.ConnectedState.DISCONNECTED);
        assertNull(printer.request(200));
    }

    @Test
    public void answerDuringTheRetryDelayEndsTheRetry() throws Exception {
        finishSetup();
        BlockingQueue<Object> first = queue(1);
        queue(2);
        printer.request(5000);
        // Error 18 schedules a resend of request 1, but the answer right after it completes the
        // request during the delay.
        printer.send(PrinterEnd.frame(0x01, 0x32, 18));
        printer.send(PrinterEnd.frame(0x33));
        assertTrue(first.poll(5, TimeUnit.SECONDS) instanceof DropJobResponseMessage);
        assertArrayEquals(new byte[]{0x32, 2, 0}, printer.request(5000));
        // The resend of request 1 is due now; request 2, current by then, goes out only once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // The resend that falls due must not send request 2 a second time.
        assertNull(printer.request(300));
    }

    @Test
    public void mismatchedErrorIsPassedOverAndMatchingErrorReported() throws Exception {
        finishSetup();
        BlockingQueue<Object> first = queue(1);
        BlockingQueue<Object> second = queue(2);
        printer.request(5000);
        // This error names code 0x08, not the outstanding 0x32. The test expects request 2 to
        // follow and request 1's listener to hear nothing.
        printer.send(PrinterEnd.frame(0x01, 0x08, 5));
        assertArrayEquals(new byte[]{0x32, 2, 0}, printer.request(5000));
        printer.send(PrinterEnd.frame(0x01, 0x32, 5));
        HPLPPException error = (HPLPPException) second.poll(5, TimeUnit.SECONDS);
        assertEquals(5, error.getErrorCode());
        assertNull(first.poll(0, TimeUnit.SECONDS));
    }

    @Test
    public void unansweredRequestTimesOutAndDropsTheQueue() throws Exception {
        finishSetup();
        BlockingQueue<Object> first = queue(1);
        BlockingQueue<Object> second = queue(2);
        printer.request(5000);
        // The clock moves in 50 ms steps until request 1's listener gets a TimeoutException.
        assertTrue(advanceUntil(() -> first.poll(5, TimeUnit.MILLISECONDS)) instanceof TimeoutException);
        waitFor(TransportInterface.ConnectedState.DISCONNECTED);
        assertNull(printer.request(200));
        // Request 2 is dropped without any callback.
        assertNull(second.poll(0, TimeUnit.SECONDS));
    }

    /**
     * Answers setup with a limit of 64 and waits until the listener reports it.
     */
    private void finishSetup() throws Exception {
        printer.send(PrinterEnd.frame(0x25, 64, 0, 0));
        waitFor(64);
    }

    /**
     * Queues a drop job request; its response or error goes to the queue returned.
     */
    private BlockingQueue<Object> queue(int jobId) {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // The listener routes the response or the error into the same queue, so a test reads
        // whichever comes.
        MessageQueueItem item = new DropJobRequestMessage((short) jobId).createQueueItem(new RequestListener<DropJobResponseMessage>() {
            @Override
            public void onResponse(DropJobResponseMessage response) {
                answers.add(response);
            }

            @Override
            public void onError(Exception err) {
                answers.add(err);
            }
        });
        controller.queueMessage(item);
        return answers;
    }

    /**
     * Polls check until it gives a value, moving Robolectric's clock on between polls: delays
     * posted on background handlers wait for that clock.
     */
    private static <T> T advanceUntil(Callable<T> check) throws Exception {
        // 200 steps of 50 ms allow ten seconds of simulated time before null is returned.
        for (int step = 0; step < 200; step++) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        return null;
    }

    private void waitFor(Object event) throws InterruptedException {
        // Checks every 5 ms for up to five seconds of real time; the failure message lists the
        // events seen.
        for (long end = System.currentTimeMillis() + 5000; !events.contains(event); Thread.sleep(5)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
        }
    }
}
