/*
 * Drives each public call of HPLPPMessageClient against a StandInPrinter started fresh for every
 * test, through the same constructor, connect and callback path a library caller uses. Each test
 * checks three things: the result the client builds from the printer's answers, the request lines
 * the printer wrote to its log, and the printer state that changed. Callbacks and listener reports
 * arrive asynchronously, so every check goes through waitFor. waitFor runs the Robolectric main
 * looper and sleeps in turn until a value appears or fifteen seconds pass. The listener turns each
 * report into one string in events, which await matches exactly. logged matches ordered substrings
 * of printer.log, while count matches line prefixes.
 */
package com.hp.lpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.ReadSystemAttributeResponseMessage;
import com.hp.lpp.message.ReadSystemConfigResponseMessage;
import com.hp.lpp.message.WriteSystemAttributeResponseMessage;
import com.hp.lpp.message.WriteSystemConfigurationResponseMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.transport.TransportInterface.ConnectedState;
import com.hp.lpp.transport.TransportInterface.OnboardingState;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPrinter;

/**
 * The library calls of HPLPPMessageClient, each run as a library caller runs it against the
 * stand-in printer: the result the library computes from the printer's answers, what the printer
 * received and the state that changed.
 */
@RunWith(RobolectricTestRunner.class)
public class HPLPPMessageClientTest {
    /**
     * Upper bound in milliseconds for every wait; waitFor fails the test with the awaited text
     * once it passes.
     */
    private static final long WAIT = 15000;
    /**
     * Set as the shadow adapter's own address in startPrinter, so host-MAC reads and the
     * reverse-connect request can be checked against it.
     */
    private static final String HOST_MAC = "0A:1B:2C:3D:4E:5F";

    /** A callback's result and error. */
    private static class Answer<T> {
        /**
         * Null when the call failed; with a refused drop both fields are set, so tests read them
         * independently.
         */
        final T result;
        final Throwable error;

        Answer(T result, Throwable error) {
            this.result = result;
            this.error = error;
        }
    }

    /** What the listener reported, one line each, e.g. "connected CONNECTED" or "PRINT completed". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DeviceSupportHelper support = new DeviceSupportHelper(new FeatureTable());
    /**
     * Started anew before each test, so settings changed by one test never reach another.
     */
    private StandInPrinter printer;
    /**
     * Left null by tests that never connect; disconnect() checks for that.
     */
    private HPLPPMessageClient client;
    /** Run once by the listener at the next progress report. */
    private volatile Runnable atProgress;

    /**
     * May be called from link threads while the test thread reads events, which is why events is a
     * CopyOnWriteArrayList.
     */
    private final HPLPPMessageClient.HPLPPListener listener = new HPLPPMessageClient.HPLPPListener() {
        @Override
        public void onConnectedStateChanged(ConnectedState state) {
            events.add("connected " + state);
        }

        @Override
        public void onOnboardingStateChanged(OnboardingState state) {
            events.add("onboarding " + state);
        }

        @Override
        public void onOperationCompleted(HPLPPMessageClient.Operation operation) {
            events.add(operation + " completed");
        }

        @Override
        public void onOperationPaused(HPLPPMessageClient.Operation operation) {
            events.add(operation + " paused");
        }

        @Override
        public void onOperationProgress(HPLPPMessageClient.Operation operation, float progress) {
            events.add(operation + " progress");
            // Read and cleared before running, so the action fires on the first progress report
            // only and later reports just log.
            Runnable action = atProgress;
            atProgress = null;
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void onOperationError(HPLPPMessageClient.Operation operation, Exception e) {
            // Only the message goes into the event, so tests can look for the prefix "PRINT error"
            // without knowing its text.
            events.add(operation + " error " + e.getMessage());
        }

        @Override
        public void sendAnalyticsEvent(String category, String action, String label) {
        }

        @Override
        public void onBluetoothStackError(Exception e) {
            events.add("stack error " + e);
        }

        @Override
        public void onTargetEvent(TargetEvent event) {
            // Yields strings like "event ENGINE_MESSAGE 66120", which targetEventsReachTheListener
            // awaits.
            events.add("event " + event.getIdentifier() + " " + event.getPayload());
        }

        @Override
        public void onConnectionFull() {
            events.add("connection full");
        }

        @Override
        public void onPrintJobCreated(Short jobId) {
            events.add("job " + jobId);
        }
    };

    @Before
    public void startPrinter() {
        // The adapter is enabled and given HOST_MAC before the printer starts, so the client finds
        // it on and sees that address as its own.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setAddress(HOST_MAC);
        printer = StandInPrinter.start(new StandInPrinter.Settings());
    }

    @After
    public void disconnect() {
        // The override options are a process-wide singleton, so they are reset here or one test's
        // forced BLE or reverse connect would carry into the next.
        HPLPPOverrideOptions.getInstance().setHPLPPForceStayOnBLE(false);
        HPLPPOverrideOptions.getInstance().setHPLPPForceReverseConnect(false);
        if (client != null) {
            client.disconnect();
        }
    }

    @Test
    public void connectsOverClassicAndDisconnects() {
        // Classic device only, so the client goes straight to the Classic link with no BLE step.
        connect(true, false, null, ConnectedState.CONNECTED);
        assertEquals(OnboardingState.READY, client.getOnboardingState());
        assertTrue(events.containsAll(List.of("onboarding PAIRING", "onboarding GATHERING_INFO", "onboarding READY")));
        logged("Bluetooth Classic link up", "CONN_SETUP_REQ: host max message size");
        // count matches line starts, so this proves no BLE link was ever opened.
        assertEquals(0, count("BLE link up"));
        client.disconnect();
        // Waiting for the onboarding report gives the disconnect time to finish before the state
        // and the link-down line are checked.
        await("onboarding DISCONNECTED");
        assertEquals(ConnectedState.DISCONNECTED, client.getConnectedState());
        logged("Bluetooth Classic link down");
    }

    @Test
    public void movesFromBleToClassicAsThePrinterAsks() {
        // LE device only and no host MAC, the path where the printer asks to move to Classic.
        connect(false, true, null, ConnectedState.CONNECTED);
        assertEquals(OnboardingState.READY, client.getOnboardingState());
        // With no Classic address given, it is read over BLE before the printer is asked to listen.
        logged("BLE link up", "RD_STATUS_REQ: NUMBER_OF_HOSTS", "RD_SYS_ATT_REQ: BLUETOOTH_MAC_ADDRESS",
                "IF_CTRL_REQ: listen on Bluetooth Classic", "Bluetooth Classic link up", "CONN_SETUP_REQ");
        // Checked separately because the BLE link can go down at any point after Classic comes up.
        logged("BLE link down");
    }

    @Test
    public void staysOnBleWhenTheOptionsAsk() {
        // Set before connect, because the client reads it while onboarding.
        HPLPPOverrideOptions.getInstance().setHPLPPForceStayOnBLE(true);
        connect(false, true, null, ConnectedState.CONNECTED);
        assertEquals(OnboardingState.READY, client.getOnboardingState());
        // Calls then go over the BLE link.
        ReadSystemConfigResponseMessage config = this.<ReadSystemConfigResponseMessage>call(c -> client.readSystemConfiguration(
                new SystemConfigAttribute[]{SystemConfigAttribute.OFF_TIMER}, c)).result;
        assertEquals(Short.valueOf(printer.settings.offTimer), config.getOffTimer());
        // Pairing control and fast connection show onboarding finished on BLE, and the config read
        // that follows shows later calls using that link.
        logged("BLE link up", "BLE pairing control read", "IF_CTRL_REQ: BLE fast connection", "RD_SYS_CFG_REQ: OFF_TIMER");
        assertEquals(0, count("Bluetooth Classic link up") + count("BLE link down"));
    }

    @Test
    public void reverseConnectsWhenTheOptionsAsk() {
        HPLPPOverrideOptions.getInstance().setHPLPPForceReverseConnect(true);
        // Both devices plus the host MAC are given; the MAC becomes the address the printer is
        // asked to connect back to.
        connect(true, true, HOST_MAC, ConnectedState.CONNECTED);
        assertEquals(OnboardingState.READY, client.getOnboardingState());
        logged("BLE link up", "IF_CTRL_REQ: connect back to " + HOST_MAC, "Bluetooth Classic link up", "CONN_SETUP_REQ");
        logged("BLE link down");
        assertEquals(ConnectedState.CONNECTED, client.getConnectedState());
    }

    @Test
    public void connectionFullWhenTheHostLimitIsReached() {
        // Puts the printer's host count at its limit, so the client's threshold read finds no
        // room.
        printer.settings.numberOfHosts = printer.settings.hostsThreshold;
        connect(false, true, null, ConnectedState.DISCONNECTED);
        assertTrue(events.contains("connection full"));
        assertEquals(OnboardingState.DISCONNECTED, client.getOnboardingState());
        // The threshold read comes before the BLE link drops, and the absence of IF_CTRL_REQ shows
        // no Classic step followed.
        logged("RD_SYS_CFG_REQ: HOSTS_THRESHOLD", "BLE link down");
        assertEquals(0, count("IF_CTRL_REQ") + count("Bluetooth Classic link up"));
    }

    @Test
    public void printsWithItsCopiesAndPausesAtFirstProgress() {
        connectClassic();
        // 3000 bytes so the transfer has progress reports and can be stopped partway.
        byte[] image = bytes(3000);
        HPLPPPrintParameters parameters = new HPLPPPrintParameters(image);
        parameters.setNumCopies(2);
        client.print(parameters);
        await("PRINT completed");
        // The first print is job 1; the paused one below is job 2.
        assertTrue(events.contains("job 1"));
        assertArrayEquals(image, printer.printed.get(0).getData());
        assertEquals(2, printer.printed.get(0).properties.getNumCopies());

        // Pauses from inside the first progress report of the second print, so only part of the
        // image has been sent.
        atProgress = () -> client.pausePrint((result, error) -> events.add("pausePrint " + error));
        client.print(parameters);
        await("pausePrint null");
        await("PRINT paused");
        // The held job must be a strict, non-empty prefix of the image: its bytes equal the first
        // held.length bytes of the source.
        byte[] held = printer.jobs.get((short) 2).getData();
        assertTrue(held.length > 0 && held.length < image.length);
        assertArrayEquals(Arrays.copyOf(image, held.length), held);
        logged("bytes, paused");
        // Covers both prints: the pause must be reported as paused, never as an error.
        assertFalse(events.stream().anyMatch(event -> event.startsWith("PRINT error")));
    }

    @Test
    public void updatesPausesResumesAndApplies() {
        connectClassic();
        byte[] image = bytes(2500);
        // Pauses the first update at its first progress report, like the second print above.
        atProgress = () -> client.pauseUpdate((result, error) -> events.add("pauseUpdate " + error));
        client.update(new HPLPPUpdateParameters(image));
        await("pauseUpdate null");
        await("UPDATE paused");
        // Firmware stays null until a whole image has arrived, so a paused transfer leaves none.
        assertNull(printer.firmware);
        // The second start resumes at the offset the printer gives: the image arrives once, whole.
        client.update(new HPLPPUpdateParameters(image));
        await("UPDATE completed");
        // The whole array compared once shows the resumed upload added only the missing tail, with
        // nothing sent twice.
        assertArrayEquals(image, printer.firmware);
        assertFalse(events.stream().anyMatch(event -> event.startsWith("UPDATE error")));

        CRC32 crc = new CRC32();
        crc.update(image);
        HPLPPApplyUpdateParameters apply = new HPLPPApplyUpdateParameters();
        // CRC32 yields an unsigned 32-bit value in a long; the cast keeps its low 32 bits. %08X on
        // that int prints the same eight hex digits, so the log line matches even when the value
        // is negative as an int.
        apply.setCRC((int) crc.getValue());
        assertNull(this.<Void>call(c -> client.applyUpdate(apply, c)).error);
        logged(String.format("UPD_APPLY_REQ: crc %08X, timing NOW, applied %d bytes", (int) crc.getValue(), image.length));
    }

    @Test
    public void fetchesHeldJobsAndDropsOne() {
        connectClassic();
        // With printing paused the job stays held, so the fetch below still finds it.
        printer.settings.pausePrinting = 1;
        HPLPPPrintParameters parameters = new HPLPPPrintParameters(bytes(100));
        parameters.setNumCopies(3);
        client.print(parameters);
        await("PRINT completed");
        // call accepts any method taking one callback, so a method reference works for calls with
        // no arguments.
        Collection<JobProperty> jobs = call(client::fetchPrintJobs).result;
        assertEquals(1, jobs.size());
        JobProperty job = jobs.iterator().next();
        assertEquals(1, job.getJobID());
        assertEquals(3, job.getNumCopies());

        assertEquals(HPLPPMessageClient.DeletionStatus.SUCCESS,
                this.<HPLPPMessageClient.DeletionStatus>call(c -> client.dropPrintJob((short) 1, c)).result);
        // The printer records the id of every job it drops.
        assertEquals(List.of((short) 1), printer.droppedJobs);
        assertTrue(printer.jobs.isEmpty());
        assertTrue(call(client::fetchPrintJobs).result.isEmpty());

        // Job 99 was never made; the answer carries both a NOT_FOUND status and the printer's
        // error code.
        Answer<HPLPPMessageClient.DeletionStatus> unknown = call(c -> client.dropPrintJob((short) 99, c));
        assertEquals(HPLPPMessageClient.DeletionStatus.NOT_FOUND, unknown.result);
        assertEquals(StandInPrinter.ERROR_NOT_FOUND, ((HPLPPException) unknown.error).getErrorCode());
        // Unchanged: a refused drop is not recorded as dropped.
        assertEquals(List.of((short) 1), printer.droppedJobs);
    }

    @Test
    public void readsStatusWithItsFlags() {
        // Set before connecting, so the value is in place for the status read.
        printer.settings.batteryLevel = 15;
        connectClassic();
        ReadStatusResponseMessage status = this.<ReadStatusResponseMessage>call(c -> client.readAvailableStatus(
                new StatusFields[]{StatusFields.BATTERY_LEVEL, StatusFields.SUPPLY_LEVEL, StatusFields.SYSTEM_FLAGS}, c)).result;
        assertEquals(Byte.valueOf((byte) 15), status.getBatteryLevel());
        // Neither battery level nor supply level was asked in the request; the asserted 70 is the
        // printer's setting.
        assertEquals(Byte.valueOf((byte) 70), status.getSupplyLevel());
        // The raw flags value is asserted along with the accessors that read it, two set and two
        // clear.
        assertEquals(Integer.valueOf(0x21), status.getSystemFlags().getValue());
        assertTrue(status.getSystemFlags().isLowBattery());
        assertTrue(status.getSystemFlags().isTimeInvalid());
        assertFalse(status.getSystemFlags().isBatteryCritical());
        assertFalse(status.getSystemFlags().isLowOnSupplies());
        // Matches only the request prefix, since the field order in the log line is not checked.
        logged("RD_STATUS_REQ:");
    }

    @Test
    public void writesTheNameAndReadsItBack() {
        connectClassic();
        SystemAttribute attribute = new SystemAttribute();
        attribute.setCustomName("Studio");
        assertNull(this.<WriteSystemAttributeResponseMessage>call(c -> client.writeSystemAttributes(attribute, c)).error);
        assertEquals("Studio", printer.settings.name);
        ReadSystemAttributeResponseMessage read = this.<ReadSystemAttributeResponseMessage>call(c -> client.readSystemAttributes(
                new SystemAttributeFields[]{SystemAttributeFields.CUSTOM_NAME, SystemAttributeFields.SERIAL_NUMBER}, c)).result;
        assertEquals("Studio", read.getCustomName());
        // The serial number is not written here; it must come back as the printer's own setting.
        assertEquals(printer.settings.serialNumber, read.getSerialNumber());
        // Both lines must appear in this order: the write comes before the read.
        logged("WR_SYS_ATT_REQ: CUSTOM_NAME=Studio", "RD_SYS_ATT_REQ: CUSTOM_NAME SERIAL_NUMBER");
    }

    @Test
    public void writesTheConfigurationAndReadsItBack() {
        connectClassic();
        SystemConfig config = new SystemConfig();
        config.setSleepTimer((short) 10);
        config.setVolumeLevel(2);
        assertNull(this.<WriteSystemConfigurationResponseMessage>call(c -> client.writeSystemConfiguration(config, c)).error);
        assertEquals(10, printer.settings.sleepTimer);
        assertEquals(2, printer.settings.volumeLevel);
        ReadSystemConfigResponseMessage read = this.<ReadSystemConfigResponseMessage>call(c -> client.readSystemConfiguration(
                new SystemConfigAttribute[]{SystemConfigAttribute.SLEEP_TIMER, SystemConfigAttribute.VOLUME_LEVEL, SystemConfigAttribute.HOSTS_THRESHOLD}, c)).result;
        assertEquals(Short.valueOf((short) 10), read.getSleepTimer());
        assertEquals(Byte.valueOf((byte) 2), read.getVolumeLevel());
        assertEquals(Byte.valueOf((byte) 3), read.getHostsThreshold());
    }

    @Test
    public void triggersASupportedActionOnly() {
        connectClassic();
        assertTrue(client.supportsAction(TriggerActionIdentifier.RESUME_PRINT));
        assertTrue(client.supportsJobProperty(JobPropertyFields.NUM_COPIES));
        // Action 7 is absent from the feature table the client holds.
        assertFalse(client.supportsAction((short) 7));
        // Puts the printer in a paused state, so the resume action has an effect to check.
        printer.settings.pausePrinting = 1;
        assertNull(this.<Void>call(c -> client.triggerAction(TriggerActionIdentifier.RESUME_PRINT, c)).error);
        assertEquals(0, printer.settings.pausePrinting);
        Answer<Void> unsupported = call(c -> client.triggerAction((short) 7, c));
        // The refusal comes from the client itself: with one TRIGGER_ACTION_REQ logged, the
        // unsupported action never reached the printer.
        assertEquals("Command not supported by device", unsupported.error.getMessage());
        assertEquals(1, count("TRIGGER_ACTION_REQ"));
    }

    @Test
    public void fetchesTheFeatureTableOnceForItsVersion() {
        connectClassic();
        FeatureTable table = call(client::fetchFeatureTable).result;
        assertEquals(Short.valueOf(printer.settings.featureSetVersion), table.getVersion());
        // The printer's table lists every job property the enum defines.
        assertEquals(JobPropertyFields.values().length, table.getJobProperties().size());
        // The fetched table is stored in the DeviceSupportHelper given to the constructor, so
        // support checks use it from then on.
        assertSame(table, support.getFeatureTable());
        assertSame(table, call(client::fetchFeatureTable).result);
        assertEquals(1, count("FEATURE_DISCOVERY_REQ"));
        // Each fetch reads the version, but only the first runs discovery; the second, finding the
        // same version, returns the stored table.
        assertEquals(2, count("RD_SYS_ATT_REQ: FEATURE_SET_VERSION"));
    }

    @Test
    public void fetchesTheHostMacOnce() {
        connectClassic();
        assertEquals(HOST_MAC, call(client::fetchHostMac).result);
        assertEquals(HOST_MAC, call(client::fetchHostMac).result);
        // Both fetches give the MAC but only one interface-config request is made, so the second
        // answer is held by the client.
        assertEquals(1, count("IF_CONFIG_REQ: Bluetooth Classic, host " + HOST_MAC));
    }

    @Test
    public void setsTheTimeWithTheZoneOffset() {
        TimeZone zone = TimeZone.getDefault();
        // GMT+05:30 gives an offset of 5 × 60 + 30 = 330 minutes, which the log must show.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            connectClassic();
            // The printer's clock counts whole seconds.
            long before = System.currentTimeMillis() / 1000 * 1000;
            assertNull(call(client::setTime).error);
            assertNotNull(printer.clockMillis);
            assertTrue(printer.clockMillis >= before && printer.clockMillis <= System.currentTimeMillis());
            logged("offset 330");
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sendsAnEngineMessageAction() {
        connectClassic();
        assertNull(this.<Void>call(c -> client.sendEngineMessageAction(66120, 1, c)).error);
        logged("ENGINE_MESSAGE_ACTION_REQ: message 66120, action 1");
    }

    @Test
    public void fetchesAVirtualReportReadInChunks() throws Exception {
        // A long name makes the report longer than one file read.
        printer.settings.name = "n".repeat(1500);
        connectClassic();
        VirtualReport report = this.<VirtualReport>call(c -> client.fetchVirtualReport((short) 3, c)).result;
        JSONObject json = new JSONObject(report.virtualReport);
        assertEquals(3, json.getInt("report"));
        assertEquals(printer.settings.name, json.getString("name"));
        // More than one read request shows the client put the report back together from chunks.
        assertTrue(count("FILE_READ_REQ") > 1);
    }

    @Test
    public void targetEventsReachTheListener() {
        connectClassic();
        // Sent by the printer with no request, so it reaches the listener as a target event.
        printer.sendEngineMessage(66120);
        await("event ENGINE_MESSAGE 66120");
    }

    /**
     * Makes the client for the printer as a caller does, with its Classic and/or LE device, connects
     * it and waits for the listener to report the state.
     */
    private void connect(boolean classic, boolean lowEnergy, String hostMac, ConnectedState state) {
        HPLPPBluetoothDevice target = new HPLPPBluetoothDevice();
        if (classic) {
            // Both device kinds are built from the same printer address; the flags only choose
            // which ones the client is given.
            target.setClassic(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer.settings.address));
        }
        if (lowEnergy) {
            target.setLowEnergy(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer.settings.address), true);
        }
        client = new HPLPPMessageClient(RuntimeEnvironment.getApplication(), target, support, hostMac, listener);
        client.connect();
        // States are matched exactly, so a DISCONNECTED wait succeeds only once that report
        // arrives, as the connection-full test needs.
        await("connected " + state);
        assertEquals(state, client.getConnectedState());
    }

    private void connectClassic() {
        connect(true, false, null, ConnectedState.CONNECTED);
    }

    /**
     * Runs one call and waits for its callback.
     */
    private <T> Answer<T> call(Consumer<HPLPPMessageClient.HPLPPCallback<T>> call) {
        // The callback may run on another thread; the queue hands its answer to the test thread.
        BlockingQueue<Answer<T>> answers = new LinkedBlockingQueue<>();
        call.accept((result, error) -> answers.add(new Answer<>(result, error)));
        // poll returns null while the queue is empty, so waitFor keeps running the looper until
        // the callback has fired.
        return waitFor(answers::poll, "a callback");
    }

    private void await(String event) {
        // On timeout the message lists every event seen, to show what came instead.
        waitFor(() -> events.contains(event) ? event : null, event + " in " + events);
    }

    /**
     * Waits until the printer's log has lines containing these texts, in this order.
     */
    private void logged(String... texts) {
        waitFor(() -> {
            // A shared cursor means each text must be found on a later line than the one before
            // it.
            int line = 0;
            for (String text : texts) {
                while (line < printer.log.size() && !printer.log.get(line).contains(text)) {
                    line++;
                }
                if (line++ >= printer.log.size()) {
                    return null;
                }
            }
            return texts;
        }, Arrays.toString(texts) + " in " + printer.log);
    }

    private int count(String prefix) {
        // Matches line starts, unlike logged, so a text inside another request's line is not
        // counted.
        return (int) printer.log.stream().filter(line -> line.startsWith(prefix)).count();
    }

    /**
     * Lets the main looper, its clock and the link threads run until the supplier gives a value.
     */
    private static <T> T waitFor(Supplier<T> value, String what) {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            T result = value.get();
            if (result != null) {
                return result;
            }
            // idleFor runs posted work and moves the looper's clock forward 10 ms; the real sleep
            // gives link threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws, so the return after it is never reached.
        fail("No " + what);
        return null;
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Gives a pattern that changes from byte to byte, e.g. i = 1 gives 38 and i = 9 gives
            // 286, stored as 30. A shifted or repeated chunk would not match the source.
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }
}
