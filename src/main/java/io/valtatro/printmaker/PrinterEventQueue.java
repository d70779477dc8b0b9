/*
 * Buffers printer events and delivers them as JSON strings over one Cordova callback that is kept
 * open for repeated results. Events pushed while no context is set wait in the list. setContext
 * first sends an OK carrying the callback id, then flushes the waiting events in push order.
 * endCurrentContext closes the callback and clears the context, so later pushes wait again until
 * the next setContext.
 */
package io.valtatro.printmaker;

import android.util.Log;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class PrinterEventQueue {

    private final String mTag = "PrinterPlugin";

    /**
     * Non-static so toString can log with the outer tag. A string event carries numberValue 0.0,
     * and a number event carries a null stringValue.
     */
    public class PrinterEvent {
        public String name;
        public float numberValue;
        public String stringValue;

        public PrinterEvent(String name, String stringValue) {
            this.name = name;
            this.numberValue = (float)0.0;
            this.stringValue = stringValue;
        }

        public PrinterEvent(String name, float numberValue) {
            this.name = name;
            this.numberValue = numberValue;
            this.stringValue = null;
        }

        /**
         * org.json drops a key whose value is null, so a number event's JSON has no stringValue
         * key.
         */
        @Override
        public String toString() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("name",this.name);
                obj.put("numberValue", this.numberValue);
                obj.put("stringValue", this.stringValue);
            } catch (Exception e) {
                Log.e(mTag, e.toString());
            }

            return obj.toString();
        }
    }

    private CallbackContext context;
    private ArrayList<PrinterEvent> events;

    public PrinterEventQueue() {
        this.events = new ArrayList<PrinterEvent>();
    }

    /**
     * keepCallback true lets the same callback id receive every later event result instead of
     * closing after this first one.
     */
    public void setContext(CallbackContext context) {

        this.context = context;

        // Send first result and mark to keep the callback (so we can fire it multiple times)
        PluginResult result = new PluginResult(PluginResult.Status.OK, this.context.getCallbackId());
        result.setKeepCallback(true);
        this.context.sendPluginResult(result);

        runQueue();
    }

    public void push(String eventName, String eventValue) {
        this.events.add(new PrinterEvent(eventName, eventValue));
        runQueue();
    }

    public void push(String eventName, float eventValue) {
        this.events.add(new PrinterEvent(eventName, eventValue));
        runQueue();
    }

    /**
     * Needs a context set beforehand; otherwise the sendPluginResult call dereferences null. The
     * final true result with keepCallback false lets Cordova release the callback.
     */
    public void endCurrentContext() {
        // When we need to end the callback to the plugin manually, use this method
        PluginResult result = new PluginResult(PluginResult.Status.OK, true);
        result.setKeepCallback(false);
        this.context.sendPluginResult(result);
        this.context = null;
    }

    /**
     * Does nothing without a context. Each event is removed from the front before it is sent, so
     * each one is delivered once and in push order.
     */
    public void runQueue() {
        if(this.context != null) {
            while(this.events.size() > 0) {
                PrinterEvent eventToFire = this.events.get(0);
                this.events.remove(0);
                System.out.println("PrinterEventQueue event " + eventToFire.toString());
                PluginResult result = new PluginResult(PluginResult.Status.OK, eventToFire.toString());
                result.setKeepCallback(true);

                this.context.sendPluginResult(result);
            }
        }
    }
}
