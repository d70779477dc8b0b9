/*
 * Builds raw target event messages and parses them through MessageFactory and
 * TargetEvent.fromTargetEventMessage. Each message is a leading byte, a two-byte code and info
 * bytes. The test checks that each code accepts info of exactly the length it expects, and that
 * longer info, shorter info or an unknown code gives null.
 */
package com.hp.lpp.message.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.lpp.message.MessageFactory;
import com.hp.lpp.message.TargetEventMessage;
import com.hp.lpp.util.HPLPPByteBuffer;

import org.junit.Test;

/**
 * TargetEvent parsing of target event messages as they come off the wire.
 */
public class TargetEventTest {

    @Test
    public void eventInfoMustHaveExactlyTheLengthItsCodeExpects() throws Exception {
        TargetEvent engine = event(11, 0, 0x48, 0x02, 0x01, 0x00);
        assertEquals(TargetEventIdentifier.ENGINE_MESSAGE, engine.getIdentifier());
        // 66120 is 0x00010248, the four info bytes read low byte first.
        assertEquals(66120, engine.getPayload());
        assertNull(event(11, 0, 0x48, 0x02, 0x01, 0x00, 0x00));
        assertNull(event(11, 0, 0x48, 0x02, 0x01));

        // The two info bytes read low byte first give 0x0102.
        assertEquals((short) 0x0102, event(6, 0, 0x02, 0x01).getPayload());
        assertNull(event(6, 0, 0x02, 0x01, 0x00));
        assertEquals((byte) 20, event(2, 0, 20).getPayload());
        assertNull(event(2, 0, 20, 0));

        // Code 3 takes no info at all, so one extra byte makes it fail.
        assertEquals(TargetEventIdentifier.INVALID_TIME, event(3, 0).getIdentifier());
        assertNull(event(3, 0, 1));
        assertNull(event(99, 0));
    }

    /**
     * Parses a target event message: its code (two bytes) and info.
     */
    private static TargetEvent event(int... codeAndInfo) throws Exception {
        // One extra slot holds the leading 0x03, which the cast below expects MessageFactory to
        // turn into a TargetEventMessage.
        byte[] bytes = new byte[1 + codeAndInfo.length];
        bytes[0] = 0x03;
        for (int i = 0; i < codeAndInfo.length; i++) {
            bytes[1 + i] = (byte) codeAndInfo[i];
        }
        return TargetEvent.fromTargetEventMessage((TargetEventMessage) MessageFactory.getMessage(new HPLPPByteBuffer(bytes)));
    }
}
