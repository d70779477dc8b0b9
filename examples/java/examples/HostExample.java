package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CordovaHost;
import standin.StandInPrinter;

/**
 * Runs PrinterPlugin in Cordova's own host on Robolectric, on the script named by -Dscript. Each
 * line is one of:
 * <pre>
 * call ACTION JSON_ARGS             a plugin call, as cordova.exec sends it
 * spool FILE jobId=ID copies=N chunks=N   spoolImageChunk calls carrying FILE in base64 chunks
 * printer address=.. name=.. battery=.. supply=.. superModel=.. subModel=..   starts a stand-in printer
 * advertise ADDRESS                 that printer sends a BLE advertisement
 * event ADDRESS CODE                that printer sends an engine message
 * received ADDRESS                  what that printer printed
 * dialog                            shows the latest dialog and taps its yes button
 * grant                             the user grants every permission the app asks for
 * restart                           the app starts again, which initializes the plugin again
 * wait MILLIS                       lets the host run
 * </pre>
 * Every call and every PluginResult is printed as it happens.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Map<String, StandInPrinter> printers = new HashMap<>();
    private CordovaHost host;

    @Test
    public void run() throws Exception {
        host = new CordovaHost();
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("# " + line);
                String[] words = line.split("\\s+", 3);
                runLine(words[0], Arrays.copyOfRange(words, 1, words.length), line);
                host.idle(100);
            }
        }
    }

    private void runLine(String command, String[] args, String line) throws Exception {
        switch (command) {
            case "call":
                host.exec(args[0], args.length > 1 ? args[1] : "[]");
                break;
            case "spool":
                spool(line.split("\\s+"));
                break;
            case "printer":
                startPrinter(line.split("\\s+"));
                break;
            case "advertise":
                printers.get(args[0]).advertise();
                break;
            case "event":
                printers.get(args[0]).sendEngineMessage(Integer.parseInt(args[1]));
                break;
            case "received":
                for (StandInPrinter.Job job : printers.get(args[0]).printed) {
                    byte[] data = job.getData();
                    System.out.println("printer " + args[0] + " printed " + job + ", JPEG: "
                            + (data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8));
                }
                break;
            case "dialog":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing()) {
                    System.out.println("no dialog");
                    break;
                }
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.idle(100);
                ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
                System.out.println("requested: " + (request == null ? "nothing" : Arrays.toString(request.requestedPermissions)));
                ShadowAlertDialog.reset();
                break;
            case "grant":
                String[] permissions = host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(),
                        android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
                shadowOf(host.activity.getApplication()).grantPermissions(permissions);
                System.out.println("granted: " + Arrays.toString(permissions));
                break;
            case "restart":
                host.start();
                break;
            case "wait":
                host.idle(Long.parseLong(args[0]));
                break;
            default:
                throw new IllegalArgumentException("Unknown script line: " + line);
        }
    }

    private void startPrinter(String[] words) {
        StandInPrinter.Settings settings = new StandInPrinter.Settings();
        Map<String, String> values = options(words);
        settings.address = values.getOrDefault("address", settings.address);
        settings.name = values.getOrDefault("name", settings.name);
        settings.batteryLevel = Integer.parseInt(values.getOrDefault("battery", "" + settings.batteryLevel));
        settings.supplyLevel = Integer.parseInt(values.getOrDefault("supply", "" + settings.supplyLevel));
        settings.superModel = Short.parseShort(values.getOrDefault("superModel", "" + settings.superModel));
        settings.subModel = Short.parseShort(values.getOrDefault("subModel", "" + settings.subModel));
        printers.put(settings.address, StandInPrinter.start(settings));
    }

    /**
     * Sends FILE as the app's JavaScript does: base64, cut into chunks, one spoolImageChunk call
     * each.
     */
    private void spool(String[] words) throws Exception {
        Map<String, String> values = options(words);
        String encoded = Base64.encodeToString(Files.readAllBytes(Path.of(words[1])), Base64.NO_WRAP);
        int chunks = Integer.parseInt(values.get("chunks"));
        int size = (encoded.length() + chunks - 1) / chunks;
        for (int i = 0; i < chunks; i++) {
            JSONObject chunk = new JSONObject()
                    .put("jobId", values.get("jobId"))
                    .put("encoded", encoded.substring(Math.min(i * size, encoded.length()), Math.min((i + 1) * size, encoded.length())))
                    .put("copies", Integer.parseInt(values.get("copies")))
                    .put("imageType", "image/jpeg")
                    .put("chunks", chunks)
                    .put("directionString", "portrait");
            host.exec("spoolImageChunk", new JSONArray().put(chunk.toString()).toString());
        }
    }

    private static Map<String, String> options(String[] words) {
        Map<String, String> values = new HashMap<>();
        for (String word : words) {
            int equals = word.indexOf('=');
            if (equals > 0) {
                values.put(word.substring(0, equals), word.substring(equals + 1));
            }
        }
        return values;
    }
}
