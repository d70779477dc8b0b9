/*
 * Drives the messaging client against a simulated printer under Robolectric, one script line at a
 * time. For each line, run() makes a fresh latch, runLine issues one client call whose callback or
 * listener event counts that latch down, and run() then advances the main looper and real time
 * until the count reaches zero or the timeout passes. Results are printed through describe, which
 * opens the library's model objects through their getters, followed by any new printer log
 * entries. The client, the host MAC from fetchHostMac and the last firmware bytes carry over from
 * line to line, so later lines depend on what earlier ones set up.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.hp.lpp.HPLPPApplyUpdateParameters;
import com.hp.lpp.HPLPPBluetoothDevice;
import com.hp.lpp.HPLPPMessageClient;
import com.hp.lpp.HPLPPOverrideOptions;
import com.hp.lpp.HPLPPPrintParameters;
import com.hp.lpp.HPLPPUpdateParameters;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.transport.TransportInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPrinter;

/**
 * Runs the public calls of HPLPPMessageClient on a stand-in printer under Robolectric, one line
 * of the file named by -Dinput at a time. It prints each result the library reports (callbacks,
 * listener events, connected and onboarding states) and what the printer received. Lines:
 * <pre>
 * connect btc|ble|ble-stay|reverse|full   a new client: over Bluetooth Classic; over BLE, then
 *                     moved to Classic; kept on BLE, or reverse connected with the host MAC from
 *                     fetchHostMac (HPLPPOverrideOptions); over BLE to a printer whose number of
 *                     hosts has reached its threshold
 * disconnect
 * print FILE copies=N [pause]    pause calls pausePrint at the first progress report
 * update FILE [pause]            firmware update; pause calls pauseUpdate likewise
 * applyUpdate                    applies the last update file, with its CRC-32
 * fetchPrintJobs | readAvailableStatus | readSystemAttributes | readSystemConfiguration
 * fetchFeatureTable | fetchHostMac | setTime | supports   (supportsAction, supportsJobProperty)
 * dropPrintJob ID | triggerAction NAME|CODE | fetchVirtualReport ID
 * writeSystemAttributes name=NAME
 * writeSystemConfiguration sleepTimer=N offTimer=N pausePrinting=N hostsThreshold=N volumeLevel=N
 * sendEngineMessageAction TYPE PARAMETER
 * event CODE                     the printer sends an engine message target event
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Upper bound on how long one line waits for its latch; after it the line moves on with
     * whatever output has arrived, so a result that never comes delays the script instead of
     * stopping it.
     */
    private static final long RESULT_TIMEOUT_MS = 5000;

    private StandInPrinter printer;
    private HPLPPMessageClient client;
    /**
     * Set only by the fetchHostMac callback and passed to the client only by a reverse connect, so
     * it stays null until a fetchHostMac line has answered.
     */
    private String hostMac;
    /**
     * Bytes of the last update file, kept for the CRC-32 of applyUpdate and for comparison with
     * what the printer ends up holding.
     */
    private byte[] firmware;
    /** Counted down by what the current line waits for. */
    private volatile CountDownLatch done;
    /**
     * True for connect and disconnect lines, whose latch is counted down by the connected state
     * rather than by a callback.
     */
    private volatile boolean waitForState;
    /**
     * Set when a line ends in pause; the first progress report clears it, so each such line issues
     * exactly one pause call.
     */
    private volatile boolean pauseAtProgress;
    /**
     * Index of the first printer log entry not yet printed, so each line shows only the entries
     * that arrived while it ran.
     */
    private int printerLogShown;
    /**
     * Last connected and onboarding states printed; the listener prints a state only when its text
     * differs, so repeated reports appear once.
     */
    private String lastConnected;
    private String lastOnboarding;

    /**
     * Receives every client event; completion, error, target events and a settled connected state
     * count down the current latch, while paused, progress, connection full and job created only
     * print.
     */
    private final HPLPPMessageClient.HPLPPListener listener = new HPLPPMessageClient.HPLPPListener() {
        @Override
        public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
            if (!state.toString().equals(lastConnected)) {
                lastConnected = state.toString();
                System.out.println("  listener: connected state " + state);
            }
            // CONNECTING is skipped so a connect line keeps waiting until the state moves past it.
            if (waitForState && state != TransportInterface.ConnectedState.CONNECTING) {
                done.countDown();
            }
        }

        @Override
        public void onOnboardingStateChanged(TransportInterface.OnboardingState state) {
            if (!state.toString().equals(lastOnboarding)) {
                lastOnboarding = state.toString();
                System.out.println("  listener: onboarding state " + state);
            }
        }

        @Override
        public void onOperationCompleted(HPLPPMessageClient.Operation operation) {
            System.out.println("  listener: " + operation + " completed");
            done.countDown();
        }

        @Override
        public void onOperationPaused(HPLPPMessageClient.Operation operation) {
            System.out.println("  listener: " + operation + " paused");
        }

        @Override
        public void onOperationProgress(HPLPPMessageClient.Operation operation, float progress) {
            System.out.println("  listener: " + operation + " progress " + progress);
            // The pause is issued from inside the progress callback, and the pause call's own
            // callback supplies the second count that the latch was created with.
            if (pauseAtProgress) {
                pauseAtProgress = false;
                // PRINT goes to pausePrint; any other operation reporting progress, such as an
                // update, goes to pauseUpdate.
                if (operation == HPLPPMessageClient.Operation.PRINT) {
                    client.pausePrint(callback("pausePrint"));
                } else {
                    client.pauseUpdate(callback("pauseUpdate"));
                }
            }
        }

        @Override
        public void onOperationError(HPLPPMessageClient.Operation operation, Exception e) {
            System.out.println("  listener: " + operation + " error " + e.getMessage());
            done.countDown();
        }

        @Override
        public void sendAnalyticsEvent(String category, String action, String label) {
        }

        @Override
        public void onBluetoothStackError(Exception e) {
            System.out.println("  listener: Bluetooth stack error " + e);
        }

        @Override
        public void onTargetEvent(TargetEvent event) {
            System.out.println("  listener: target event " + describe(event));
            // Counts down whichever line is current, which is how an event line learns its target
            // event has arrived.
            done.countDown();
        }

        @Override
        public void onConnectionFull() {
            System.out.println("  listener: connection full");
        }

        @Override
        public void onPrintJobCreated(Short jobId) {
            System.out.println("  listener: print job created " + jobId);
        }
    };

    @Test
    public void run() throws Exception {
        // Enables the Robolectric adapter and gives it a fixed address before any client is made.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setAddress("0A:1B:2C:3D:4E:5F");
        // One printer with default settings serves every line; connect reads its address and
        // rewrites its number of hosts.
        printer = StandInPrinter.start(new StandInPrinter.Settings());
        for (String line : Files.readAllLines(Path.of(System.getProperty("input")))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                String[] words = line.split("\\s+");
                // A pause adds the pause call's result to what the line waits for.
                pauseAtProgress = words[words.length - 1].equals("pause");
                // For example "print photo.jpg copies=2 pause" waits for two counts: the print's
                // own completion or error, plus the pausePrint callback.
                done = new CountDownLatch(pauseAtProgress ? 2 : 1);
                waitForState = words[0].matches("connect|disconnect");
                runLine(words);
                long end = System.currentTimeMillis() + RESULT_TIMEOUT_MS;
                // Polls in 10 ms steps and stops at the deadline even if the count never reaches
                // zero.
                while (done.getCount() > 0 && System.currentTimeMillis() < end) {
                    idle(10);
                }
                // Extra settling time, a full second after connect or disconnect, so late state
                // changes and printer log entries print under this line rather than the next.
                idle(waitForState ? 1000 : 100);
                if (waitForState) {
                    System.out.println("  client: " + client.getConnectedState() + ", " + client.getOnboardingState());
                }
                for (; printerLogShown < printer.log.size(); printerLogShown++) {
                    System.out.println("  printer: " + printer.log.get(printerLogShown));
                }
                // A null firmware means the printer has not stored an image yet, so nothing is
                // compared.
                if (words[0].equals("update") && printer.firmware != null) {
                    System.out.println("  printer: holds " + printer.firmware.length + " bytes of firmware, the same as "
                            + words[1] + ": " + Arrays.equals(printer.firmware, firmware));
                }
            }
        }
    }

    /**
     * Collects key=value words into options, then dispatches on the first word; most cases hand a
     * callback to the client, while print, update and event rely on listener events to count the
     * latch down.
     */
    private void runLine(String[] words) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String word : words) {
            // Splits at the first equals sign, so "a=b=c" gives key a and value b=c; a word
            // starting with an equals sign is ignored.
            if (word.indexOf('=') > 0) {
                options.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
            }
        }
        switch (words[0]) {
            case "connect":
                connect(words[1]);
                break;
            case "disconnect":
                client.disconnect();
                break;
            case "print":
                HPLPPPrintParameters print = new HPLPPPrintParameters(Files.readAllBytes(Path.of(words[1])));
                print.setNumCopies(Integer.parseInt(options.getOrDefault("copies", "1")));
                // The print result arrives through onOperationCompleted or onOperationError, not
                // through a callback.
                client.print(print);
                break;
            case "update":
                firmware = Files.readAllBytes(Path.of(words[1]));
                client.update(new HPLPPUpdateParameters(firmware));
                break;
            case "applyUpdate":
                CRC32 crc = new CRC32();
                crc.update(firmware);
                HPLPPApplyUpdateParameters apply = new HPLPPApplyUpdateParameters();
                // CRC32 returns the unsigned 32-bit value in a long; the cast keeps those 32 bits,
                // so a checksum above Integer.MAX_VALUE becomes a negative int with the same bits.
                apply.setCRC((int) crc.getValue());
                client.applyUpdate(apply, callback(words[0]));
                break;
            case "fetchPrintJobs":
                client.fetchPrintJobs(callback(words[0]));
                break;
            case "dropPrintJob":
                client.dropPrintJob(Short.parseShort(words[1]), callback(words[0]));
                break;
            case "readAvailableStatus":
                // Requests every field the enum names, and likewise for the other read calls.
                client.readAvailableStatus(StatusFields.values(), callback(words[0]));
                break;
            case "readSystemAttributes":
                client.readSystemAttributes(SystemAttributeFields.values(), callback(words[0]));
                break;
            case "writeSystemAttributes":
                SystemAttribute attribute = new SystemAttribute();
                attribute.setCustomName(options.get("name"));
                client.writeSystemAttributes(attribute, callback(words[0]));
                break;
            case "readSystemConfiguration":
                client.readSystemConfiguration(SystemConfigAttribute.values(), callback(words[0]));
                break;
            case "writeSystemConfiguration":
                SystemConfig config = new SystemConfig();
                // Each option becomes one setter; an unknown name throws, which ends the whole run
                // rather than just this line.
                options.forEach((name, value) -> {
                    switch (name) {
                        case "sleepTimer": config.setSleepTimer(Short.valueOf(value)); break;
                        case "offTimer": config.setOffTimer(Short.valueOf(value)); break;
                        case "pausePrinting": config.setPausePrinting(Byte.valueOf(value)); break;
                        case "hostsThreshold": config.setHostsThreshold(Integer.valueOf(value)); break;
                        case "volumeLevel": config.setVolumeLevel(Integer.valueOf(value)); break;
                        default: throw new IllegalArgumentException("Unknown configuration " + name);
                    }
                });
                client.writeSystemConfiguration(config, callback(words[0]));
                break;
            case "supports":
                for (TriggerActionIdentifier action : TriggerActionIdentifier.values()) {
                    System.out.println("  supportsAction " + action + ": " + client.supportsAction(action));
                }
                for (JobPropertyFields property : JobPropertyFields.values()) {
                    System.out.println("  supportsJobProperty " + property + ": " + client.supportsJobProperty(property));
                }
                // supports answers synchronously, so it counts down itself; otherwise the line
                // would sit out the full timeout.
                done.countDown();
                break;
            case "triggerAction":
                // A word of digits is sent as the raw code, so codes outside
                // TriggerActionIdentifier can be tried; "triggerAction 7" sends 7, while a name
                // must match an enum constant or valueOf throws.
                TriggerActionIdentifier action = words[1].matches("\\d+") ? null : TriggerActionIdentifier.valueOf(words[1]);
                client.triggerAction(action != null ? action.getValue() : Short.parseShort(words[1]), callback(words[0]));
                break;
            case "fetchFeatureTable":
                client.fetchFeatureTable(callback(words[0]));
                break;
            case "fetchHostMac":
                HPLPPMessageClient.HPLPPCallback<String> result = callback(words[0]);
                // Wrapping the callback stores the MAC before printing it, so a later connect
                // reverse can use it.
                client.fetchHostMac((mac, error) -> {
                    hostMac = mac;
                    result.onResult(mac, error);
                });
                break;
            case "setTime":
                client.setTime(callback(words[0]));
                break;
            case "sendEngineMessageAction":
                client.sendEngineMessageAction(Integer.parseInt(words[1]), Integer.parseInt(words[2]), callback(words[0]));
                break;
            case "fetchVirtualReport":
                client.fetchVirtualReport(Short.parseShort(words[1]), (report, error) -> {
                    // The report is read only when there is no error, since it may then be null.
                    System.out.println("  fetchVirtualReport -> " + (error == null ? report.virtualReport : "error " + error.getMessage()));
                    done.countDown();
                });
                break;
            case "event":
                // The printer's engine message comes back through onTargetEvent, which ends this
                // line.
                printer.sendEngineMessage(Integer.parseInt(words[1]));
                break;
            default:
                throw new IllegalArgumentException("Unknown input line: " + String.join(" ", words));
        }
    }

    /**
     * Makes a new client for the printer, as a library caller does: Classic only for btc, LE only
     * for the BLE cases, both for the reverse connect (which also needs the host MAC).
     */
    private void connect(String how) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer.settings.address);
        HPLPPBluetoothDevice target = new HPLPPBluetoothDevice();
        // btc sets only Classic, reverse sets both, and every other word, including ble, ble-stay
        // and full, sets only Low Energy.
        if (how.equals("btc") || how.equals("reverse")) {
            target.setClassic(device);
        }
        if (!how.equals("btc")) {
            target.setLowEnergy(device, true);
        }
        // The override options are one shared instance, so each connect sets both flags
        // explicitly; otherwise an earlier ble-stay or reverse setting would carry into this
        // connect.
        HPLPPOverrideOptions.getInstance().setHPLPPForceStayOnBLE(how.equals("ble-stay"));
        HPLPPOverrideOptions.getInstance().setHPLPPForceReverseConnect(how.equals("reverse"));
        // full fills the printer's host count up to its threshold; every other mode resets it to 0
        // so an earlier full connect does not linger.
        printer.settings.numberOfHosts = how.equals("full") ? printer.settings.hostsThreshold : 0;
        // The base FeatureTable lists everything the library names as supported, before any table
        // is fetched from the device.
        client = new HPLPPMessageClient(RuntimeEnvironment.getApplication(), target, new DeviceSupportHelper(new FeatureTable()),
                how.equals("reverse") ? hostMac : null, listener);
        client.connect();
    }

    /**
     * On success prints the described result, on error the raw result and the message; either way
     * it counts down one.
     */
    private <T> HPLPPMessageClient.HPLPPCallback<T> callback(String call) {
        return (result, error) -> {
            System.out.println("  " + call + " -> " + (error == null ? describe(result) : result + ", error " + error.getMessage()));
            done.countDown();
        };
    }

    /**
     * A result of the library as the values of its getters, its own model objects opened up.
     */
    private static String describe(Object value) {
        // Collections are described element by element, so a list of model objects prints as a
        // bracketed list of braces.
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(LibraryExample::describe).collect(Collectors.joining(", ", "[", "]"));
        }
        // A null result prints as ok, the usual answer of calls that return nothing; enums and
        // classes outside the library's package fall back to toString.
        if (value == null || value instanceof Enum || !value.getClass().getName().startsWith("com.hp.lpp")) {
            return value == null ? "ok" : value.toString();
        }
        StringBuilder text = new StringBuilder();
        Method[] methods = value.getClass().getMethods();
        // getMethods returns methods in no fixed order, so sorting by name keeps the output stable
        // from run to run.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            // Strips get or is only before a capital letter, so getJobProperties becomes
            // JobProperties, while a name such as getaway stays unchanged and is skipped below.
            String name = method.getName().replaceFirst("^(get|is)(?=[A-Z])", "");
            // Keeps only parameterless instance getters, leaving out getClass from Object and the
            // getters shared through BaseMessage.
            if (!name.equals(method.getName()) && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
                    && method.getDeclaringClass() != Object.class && method.getDeclaringClass() != BaseMessage.class) {
                try {
                    Object field = method.invoke(value);
                    // Null fields are omitted, so optional values that were never set do not
                    // appear.
                    if (field != null) {
                        text.append(text.length() == 0 ? "" : " ").append(name).append('=').append(describe(field));
                    }
                } catch (ReflectiveOperationException e) {
                    // A getter that throws shows its exception in place of the value, so one bad
                    // getter does not hide the rest.
                    text.append(' ').append(name).append('=').append(e);
                }
            }
        }
        return "{" + text + "}";
    }

    /**
     * Lets the host's threads, the main looper and the clock run.
     */
    private static void idle(long millis) throws InterruptedException {
        // Advances Robolectric's main looper clock, then sleeps for real so the library's
        // background threads get the same time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }
}
