package com.hp.lpp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.lpp.message.FileReadResponseMessage;
import com.hp.lpp.message.PrintStartResponseMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How BTCTransportInterface cuts messages out of the bytes an RFCOMM socket delivers, however the
 * reads fall.
 */
@RunWith(RobolectricTestRunner.class)
public class BTCTransportInterfaceTest {
    private final PrinterEnd printer = new PrinterEnd();
    private final TransportRecorder recorder = new TransportRecorder();
    private BTCTransportInterface transport;

    @Before
    public void connect() throws Exception {
        transport = new BTCTransportInterface(RuntimeEnvironment.getApplication(), printer.socket, recorder);
        transport.connect();
        assertEquals(TransportInterface.ConnectedState.CONNECTING, next());
        assertEquals(TransportInterface.ConnectedState.CONNECTED, next());
    }

    @After
    public void disconnect() {
        transport.disconnect();
    }

    @Test
    public void frameSplitOverReadsIsJoined() throws Exception {
        byte[] frame = printStart(7);
        printer.sendAndWaitRead(new byte[]{frame[0], frame[1]});
        printer.sendAndWaitRead(new byte[]{frame[2], frame[3], frame[4], frame[5], frame[6]});
        printer.send(new byte[]{frame[7], frame[8]});
        assertJob(7);

        // An INT frame whose four length bytes come in three reads.
        printer.sendAndWaitRead(new byte[]{0x48, 0x50, 0x2b, 0x04, 0x04});
        printer.sendAndWaitRead(new byte[]{0x00});
        printer.send(new byte[]{0x00, 0x00, 0x0D, 3, 8, 0});
        assertJob(8);
    }

    @Test
    public void readLargerThanTheRoomLeftIsTakenInParts() throws Exception {
        // A SHORT frame of 5000 bytes, the most the receive buffer holds: a file read response
        // with handle 3, nothing remaining and 4994 bytes of data.
        byte[] frame = new byte[5006];
        System.arraycopy(new byte[]{0x48, 0x50, 0x2b, 0x02, (byte) 0x88, 0x13, 0x29, 3}, 0, frame, 0, 8);
        printer.sendAndWaitRead(Arrays.copyOf(frame, 4106));
        // The rest and a second frame come in one read, larger than the 900 bytes left.
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(frame, 4106, 900);
        rest.write(printStart(9));
        printer.send(rest.toByteArray());
        FileReadResponseMessage file = (FileReadResponseMessage) next();
        assertEquals(4994, file.getData().length);
        assertJob(9);
    }

    @Test
    public void oneReadYieldsEveryFrameAfterJunkAndOversizeHeaders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A SHORT header announcing 6000 bytes, more than the receive buffer holds.
        bytes.write(new byte[]{0x48, 0x50, 0x2b, 0x02, 0x70, 0x17});
        bytes.write(new byte[]{0x48, 0x00});
        bytes.write(printStart(1));
        bytes.write(new byte[]{0x48, 0x50, 0x11});
        bytes.write(printStart(2));
        printer.send(bytes.toByteArray());
        assertJob(1);
        assertJob(2);
        assertNull(recorder.received.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * A print start response frame: command code, file handle 3, job id.
     */
    private static byte[] printStart(int jobId) {
        return PrinterEnd.frame(0x0D, 3, jobId, 0);
    }

    private void assertJob(int jobId) throws InterruptedException {
        PrintStartResponseMessage message = (PrintStartResponseMessage) next();
        assertEquals(3, message.getFileHandle());
        assertEquals(jobId, message.getJobID());
    }

    private Object next() throws InterruptedException {
        return recorder.next();
    }
}
