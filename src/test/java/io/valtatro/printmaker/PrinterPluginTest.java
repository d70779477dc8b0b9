/*
 * Checks each plugin action end to end: every test gets a fresh CordovaHost, starts one or more
 * StandInPrinter objects, sends actions through host.exec and then waits for replies. Replies are
 * picked out of the shared host.results list by callback id and by a piece of their message text.
 * State that outlives a reply is read in other ways: the plugin's SharedPreferences, a printer's
 * log, printed and other public fields, and Robolectric's shadows for logs, dialogs and
 * permissions. Waiting always means idling the host in short rounds, so that the main looper and
 * the printers' link threads can both make progress.
 */
package io.valtatro.printmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.CordovaHost;
import standin.StandInPrinter;

/**
 * The plugin actions, each run through Cordova's PluginManager in the host against the stand-in
 * printer, as the app's JavaScript calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    /**
     * Time limit in milliseconds for both await and waitFor. await fails through assertNotNull
     * when nothing matches in time, and waitFor fails with "timed out".
     */
    private static final long WAIT = 15000;
    /**
     * Address that connect() starts and targets. Its last two characters give the name "Printer
     * 01" through printer(), and getPrinterData is expected to report that name.
     */
    private static final String ADDRESS = "00:11:22:33:44:01";
    /**
     * The full set granted before a scan. scanAsksForTheMissingPermissions grants only the first
     * two and expects the other four to be requested, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Rebuilt before every test, so each test starts with a new results list and a callback
     * counter that begins again at PrinterPlugin1.
     */
    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
    }

    @Test
    public void sayHelloLogsItsGreeting() {
        // No reply is awaited here; the only effect checked is the log line written under the tag
        // "PrinterPlugin".
        host.exec("sayHello", "[]");
        assertTrue(ShadowLog.getLogsForTag("PrinterPlugin").stream().anyMatch(log -> log.msg.equals("Hello PrinterPlugin")));
    }

    @Test
    public void showAccessoryPickerAnswersTrue() {
        String id = host.exec("showAccessoryPicker", "[]");
        assertReply(await(id, "true"), PluginResult.Status.OK, false, "true");
    }

    @Test
    public void scanListsEachPrinterOnceUntilStopped() throws Exception {
        // With every permission granted, no permission dialog appears, which the assertNull below
        // confirms.
        grant(PERMISSIONS);
        StandInPrinter first = printer(ADDRESS, 19944);
        StandInPrinter second = printer("00:11:22:33:44:03", 19944);
        String scan = host.exec("scanForDevices", "[]");
        first.advertise();
        first.advertise();
        second.advertise();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Four replies are expected: the first carries the scan's own callback id, then one per
        // advertisement. Each of those holds the whole list so far, so the repeated advertisement
        // of the first printer gives the same one-entry list again, not a second entry.
        List<String> replies = messages(scan);
        assertEquals(4, replies.size());
        assertEquals(scan, replies.get(0));
        assertEquals(Arrays.asList(ADDRESS), addresses(replies.get(1)));
        assertEquals(Arrays.asList(ADDRESS), addresses(replies.get(2)));
        assertEquals(Arrays.asList(ADDRESS, "00:11:22:33:44:03"), addresses(replies.get(3)));

        // Stopping answers on its own callback id and also sends a last, non-kept "true" reply on
        // the scan's id.
        String stop = host.exec("stopScanForDevices", "[]");
        assertReply(await(stop, "true"), PluginResult.Status.OK, false, "true");
        assertReply(last(scan), PluginResult.Status.OK, false, "true");
        // An advertisement after the stop adds nothing, so the count stays at the four list
        // replies plus the closing one.
        first.advertise();
        assertEquals(5, messages(scan).size());
    }

    @Test
    public void targetDeviceConnectsAndSavesThePrinter() {
        StandInPrinter printer = connect();
        // The printer notes the size the host offered in its connection setup request, so this
        // shows that a setup request reached the printer with 4096.
        assertTrue(printer.log.contains("CONN_SETUP_REQ: host max message size 4096"));
        // The address appears in the plugin's preferences only once the connection is made, which
        // is the same signal connect() waits for.
        assertEquals(ADDRESS, preferences().getString("deviceAddress", null));
    }

    @Test
    public void targetingAnotherPrinterDropsTheFirstLink() {
        StandInPrinter first = connect();
        StandInPrinter second = printer("00:11:22:33:44:02", 19944);
        // A second target call while the first printer is still linked.
        String id = host.exec("targetDeviceByIdentifier", "[\"00:11:22:33:44:02\"]");
        assertReply(await(id, "true"), PluginResult.Status.OK, false, "true");
        waitFor(() -> "00:11:22:33:44:02".equals(preferences().getString("deviceAddress", null)));
        // The first printer's link thread writes this line once the host has closed its socket.
        waitFor(() -> first.log.contains("Bluetooth Classic link down"));
        // Exactly one Bluetooth Classic link to the new printer, so the plugin did not dial it
        // twice.
        assertEquals(1, links(second));
    }

    @Test
    public void getPrinterDataReadsBatteryAndInkWhenConnected() throws Exception {
        // Asked before any printer is targeted; the adapter is on because CordovaHost enabled it.
        JSONObject before = printerData();
        assertFalse(before.getBoolean("connected"));
        assertEquals("poweredOn", before.getString("bluetoothState"));

        StandInPrinter printer = connect();
        JSONObject state = printerData();
        assertTrue(state.getBoolean("connected"));
        // The name, battery level 37 and supply level 42 all come from the settings that printer()
        // sets.
        assertEquals("Printer 01", state.getString("printerName"));
        assertEquals(37, state.getInt("printerBatteryLevel"));
        // The supply level comes back as a string, unlike the battery level, which is read as an
        // int.
        assertEquals("42", state.getString("printerInkLevel"));
        // A status request line reads "RD_STATUS_REQ:" followed by its fields, so this shows the
        // battery level was read from the printer and not taken from a cache.
        assertTrue(printer.log.stream().anyMatch(line -> line.startsWith("RD_STATUS_REQ:") && line.contains("BATTERY_LEVEL")));
    }

    @Test
    public void messageChannelCarriesEngineMessages() throws Exception {
        StandInPrinter printer = connect();
        String channel = host.exec("openDeviceMessageChannel", "[]");
        // The channel's first reply carries its own callback id and keeps the callback open.
        assertReply(await(channel, channel), PluginResult.Status.OK, true, channel);
        // Queues an ENGINE_MESSAGE target event with code 66120 on every link that is up. The
        // plugin passes it on as a message that holds "contentionError" and the string
        // "DOOR_OPEN".
        printer.sendEngineMessage(66120);
        JSONObject event = new JSONObject(await(channel, "contentionError").message);
        assertEquals("DOOR_OPEN", event.getString("stringValue"));
        // The channel stays open after it delivers an event.
        assertTrue(last(channel).keepCallback);
    }

    @Test
    public void spooledImageIsPrintedWithItsCopies() throws Exception {
        StandInPrinter printer = connect();
        // A 24 by 16 image, small enough to send as two chunks. Its size is checked again on the
        // printer's side.
        Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String encoded = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        // Splits the Base64 text into two halves. Each half goes out as its own spoolImageChunk
        // call under the same jobId, with chunks set to 2.
        int half = encoded.length() / 2;
        for (String chunk : new String[]{encoded.substring(0, half), encoded.substring(half)}) {
            JSONObject json = new JSONObject().put("jobId", "job-1").put("encoded", chunk).put("copies", 2)
                    .put("imageType", "image/jpeg").put("chunks", 2).put("directionString", "up");
            // args() passes the object as a JSON string inside the array, the way the app sends
            // it.
            assertReply(await(host.exec("spoolImageChunk", args(json)), "true"), PluginResult.Status.OK, false, "true");
        }
        // Refers to the spooled job only by its jobId; the image and the copy count come from the
        // chunks sent before.
        String print = host.exec("printImage", args(new JSONObject().put("jobId", "job-1")));
        await(print, "printSendComplete");
        assertReply(last(print), PluginResult.Status.OK, false, "true");
        // Event order on the print callback: the callback id, then printProgress at 0, then
        // printSendProgress updates. The one before the final "true" reports 100.
        List<String> events = messages(print);
        assertEquals(print, events.get(0));
        assertEquals("printProgress", new JSONObject(events.get(1)).getString("name"));
        assertEquals(0, new JSONObject(events.get(1)).getDouble("numberValue"), 0);
        assertEquals("printSendProgress", new JSONObject(events.get(2)).getString("name"));
        assertEquals(100, new JSONObject(events.get(events.size() - 2)).getDouble("numberValue"), 0);

        // The printer moves a job to printed only once all its bytes have arrived and printing is
        // not paused.
        waitFor(() -> printer.printed.size() == 1);
        StandInPrinter.Job job = printer.printed.get(0);
        // The copy count written by the host in the job properties, 2, as given in the chunks.
        assertEquals(2, (int) job.properties.getNumCopies());
        // The bytes the printer received must decode to an image of the same 24 by 16 size.
        Bitmap received = BitmapFactory.decodeByteArray(job.getData(), 0, job.getData().length);
        assertEquals(24, received.getWidth());
        assertEquals(16, received.getHeight());
    }

    @Test
    public void endMultiCallbackCommandClosesTheCallbackItNames() {
        grant(PERMISSIONS);
        StandInPrinter printer = printer(ADDRESS, 19944);
        String scan = host.exec("scanForDevices", "[]");
        printer.advertise();
        // A reply holding "[" is a device list, so the scan is running and its callback is open.
        await(scan, "[");

        // An id that names no open callback gets NO_RESULT with "false", and the scan is left
        // open.
        String unknown = host.exec("endMultiCallbackCommand", "[\"PrinterPlugin99\"]");
        assertReply(await(unknown, "false"), PluginResult.Status.NO_RESULT, false, "false");
        assertTrue(last(scan).keepCallback);

        // Passes the scan's own callback id as the single argument.
        String end = host.exec("endMultiCallbackCommand", new JSONArray().put(scan).toString());
        assertReply(await(end, "true"), PluginResult.Status.OK, false, "true");
        assertReply(last(scan), PluginResult.Status.OK, false, "true");
    }

    @Test
    public void restartReconnectsToTheSavedPrinter() throws Exception {
        StandInPrinter printer = connect();
        // Builds a new web view and plugin manager on the same activity, so the plugin starts
        // again with only its saved preferences.
        host.start();
        // Only a connected controller reads the battery level from the printer.
        waitFor(() -> printerData().optInt("printerBatteryLevel") == 37);
        // One link from connect() and one from the reconnect after the restart.
        assertEquals(2, links(printer));
        assertEquals(ADDRESS, printerData().getString("targetPrinterIdentifier"));
    }

    @Test
    public void resetSavedPrinterStopsTheReconnect() throws Exception {
        connect();
        // Clears the saved address; the assertNull below checks that deviceAddress is gone.
        String reset = host.exec("resetSavedPrinter", "[]");
        assertReply(await(reset, "true"), PluginResult.Status.OK, false, "true");
        assertNull(preferences().getString("deviceAddress", null));
        host.start();
        // Checked right after the restart, with no waiting for a reconnect.
        JSONObject state = printerData();
        assertFalse(state.getBoolean("connected"));
    }

    @Test
    public void scanAsksForTheMissingPermissions() {
        // Grants only the first two permissions, so the plugin has to ask for the rest.
        grant(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        host.exec("scanForDevices", "[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Grant Bluetooth Permission?", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog leads to the request; idling the main looper lets it run before
        // the requested permissions are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * The name is "Printer " plus the last two characters of the address, for example "Printer 01"
     * for 00:11:22:33:44:01. A super model of 19944 fits in a short unchanged.
     */
    private static StandInPrinter printer(String address, int superModel) {
        StandInPrinter.Settings settings = new StandInPrinter.Settings();
        settings.address = address;
        settings.name = "Printer " + address.substring(address.length() - 2);
        settings.superModel = (short) superModel;
        settings.batteryLevel = 37;
        settings.supplyLevel = 42;
        // Registers the printer for its address, replacing any printer started there before.
        return StandInPrinter.start(settings);
    }

    /**
     * Targets a new printer and waits until the plugin has saved it, which it does once connected.
     */
    private StandInPrinter connect() {
        StandInPrinter printer = printer(ADDRESS, 19944);
        // Builds a JSON array holding the address as its one string.
        String id = host.exec("targetDeviceByIdentifier", "[\"" + ADDRESS + "\"]");
        assertReply(await(id, "true"), PluginResult.Status.OK, false, "true");
        waitFor(() -> ADDRESS.equals(preferences().getString("deviceAddress", null)));
        return printer;
    }

    /**
     * Reads a scan reply as a JSON array of device objects and returns their addresses in order. A
     * reply that is not an array, such as the first one, which carries the callback id, throws
     * JSONException.
     */
    private static List<String> addresses(String reply) throws Exception {
        JSONArray devices = new JSONArray(reply);
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            addresses.add(devices.getJSONObject(i).getString("address"));
        }
        return addresses;
    }

    /**
     * Makes a new getPrinterData call on each use and waits for its reply that holds "{".
     * JSONException is rethrown unchecked so that waitFor's BooleanSupplier lambdas can call this.
     */
    private JSONObject printerData() {
        try {
            return new JSONObject(await(host.exec("getPrinterData", "[]"), "{").message);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static int links(StandInPrinter printer) {
        // Counts Bluetooth Classic links only; BLE links log a different line.
        return (int) printer.log.stream().filter(line -> line.equals("Bluetooth Classic link up")).count();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static SharedPreferences preferences() {
        // The preferences file where the plugin keeps the targeted printer under deviceAddress.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrinterPluginBluetoothState", Context.MODE_PRIVATE);
    }

    private CordovaHost.Result await(String callbackId, String text) {
        // Returns the earliest result in the list that matches, not the latest. A null message
        // becomes the text "null" before the contains check.
        CordovaHost.Result result = host.await(r -> r.callbackId.equals(callbackId) && String.valueOf(r.message).contains(text), WAIT);
        assertNotNull("no reply on " + callbackId + " containing " + text + " in " + host.results, result);
        return result;
    }

    /**
     * Returns at once if the condition already holds. Otherwise it checks again after each 20 ms
     * round of host.idle, until WAIT has passed.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.idle(20);
        }
    }

    private List<CordovaHost.Result> replies(String callbackId) {
        // Iterating a synchronized list needs its lock held, because plugin results may be added
        // from other threads while the stream runs.
        synchronized (host.results) {
            return host.results.stream().filter(result -> result.callbackId.equals(callbackId)).collect(Collectors.toList());
        }
    }

    private List<String> messages(String callbackId) {
        // A null message becomes the text "null", so the list never holds null.
        return replies(callbackId).stream().map(result -> String.valueOf(result.message)).collect(Collectors.toList());
    }

    private CordovaHost.Result last(String callbackId) {
        // Throws IndexOutOfBoundsException when the callback has no reply yet.
        List<CordovaHost.Result> replies = replies(callbackId);
        return replies.get(replies.size() - 1);
    }

    /**
     * The arguments of a call that passes one JSON object as a string, as the app does.
     */
    private static String args(JSONObject argument) {
        // For example, {"jobId":"job-1"} becomes ["{\"jobId\":\"job-1\"}"], an array with one
        // string and not an array with one object.
        return new JSONArray().put(argument.toString()).toString();
    }

    private static void assertReply(CordovaHost.Result result, PluginResult.Status status, boolean keepCallback, String message) {
        assertEquals(status, result.status);
        assertEquals(keepCallback, result.keepCallback);
        // Compared as text, so a boolean reply that Result holds as "true" matches the string
        // "true".
        assertEquals(message, String.valueOf(result.message));
    }
}
