/*
 * Checks that PrinterEventQueue holds pushed events until a callback context is set, then sends
 * them in push order. Each event goes out as JSON with its name and numberValue, plus stringValue
 * when the pushed value is a string. The test callback records each result as its keepCallback
 * flag and message.
 */
package io.valtatro.printmaker;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;

/**
 * PrinterEventQueue holding events while no callback is set and flushing them into the next one.
 */
public class PrinterEventQueueTest {

    @Test
    public void eventsWithoutCallbackWaitForTheNextOne() {
        PrinterEventQueue queue = new PrinterEventQueue();
        queue.push("printProgress", 0f);
        queue.push("contentionError", "DOOR_OPEN");
        List<String> first = new ArrayList<>();
        queue.setContext(callback("first", first));
        queue.endCurrentContext();
        // A new context first receives its own id, then the held events, all with keepCallback
        // true. endCurrentContext sends a final true with keepCallback false.
        assertEquals(Arrays.asList("true first", "true {\"name\":\"printProgress\",\"numberValue\":0}",
                "true {\"name\":\"contentionError\",\"numberValue\":0,\"stringValue\":\"DOOR_OPEN\"}", "false true"), first);

        queue.push("printSendComplete", 100f);
        // After endCurrentContext the old callback gets nothing more, so the event waits for the
        // next context.
        assertEquals(4, first.size());
        List<String> second = new ArrayList<>();
        queue.setContext(callback("second", second));
        assertEquals(Arrays.asList("true second", "true {\"name\":\"printSendComplete\",\"numberValue\":100}"), second);
    }

    /**
     * A callback that notes each result as its keepCallback flag and message.
     */
    private static CallbackContext callback(String id, List<String> results) {
        // Only sendPluginResult is overridden. String results are read with getStrMessage and
        // others with getMessage, so the id and the JSON appear without quotes.
        return new CallbackContext(id, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getKeepCallback() + " "
                        + (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage()));
            }
        };
    }
}
