// Stand-in for the Cordova app that hosts the plugin, not the app itself: Cordova's own classes on
// Robolectric doing the host's part.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

/**
 * Stand-in for the Cordova app that hosts the plugin, not the app itself: an AppCompatActivity
 * under Robolectric with Bluetooth on, and Cordova's own CordovaInterfaceImpl, CordovaWebViewImpl,
 * SystemWebViewEngine and PluginManager loading the plugins that res/xml/config.xml registers.
 * Calls go through PluginManager.exec as the JavaScript bridge sends them, and every PluginResult
 * that comes back is kept and printed.
 */
public class CordovaHost {
    /**
     * One PluginResult as the web view received it.
     */
    public static class Result {
        public final String callbackId;
        public final PluginResult.Status status;
        public final boolean keepCallback;
        public final String message;

        Result(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.status = PluginResult.Status.values()[result.getStatus()];
            this.keepCallback = result.getKeepCallback();
            this.message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }

        @Override
        public String toString() {
            return callbackId + " " + status + " keepCallback=" + keepCallback + " " + message;
        }
    }

    public final AppCompatActivity activity;
    public final List<Result> results = Collections.synchronizedList(new ArrayList<>());
    private CordovaWebViewImpl webView;
    private int callbackCount = 0;

    public CordovaHost() {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        start();
    }

    /**
     * Builds a new web view and plugin manager, as an app start does. PrinterPlugin is loaded on
     * start, so this initializes it again.
     */
    public void start() {
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        CordovaPreferences preferences = parser.getPreferences();
        // Robolectric has no WebView provider for the service worker controller.
        preferences.set("ResolveServiceWorkerRequests", false);
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                Result received = new Result(callbackId, result);
                System.out.println("<- " + received);
                results.add(received);
                super.sendPluginResult(result, callbackId);
            }
        };
        webView.init(cordova, parser.getPluginEntries(), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    /**
     * Sends one call as cordova.exec does and returns its callback id.
     */
    public String exec(String action, String argsJson) {
        String callbackId = "PrinterPlugin" + (++callbackCount);
        System.out.println("-> " + callbackId + " " + action + " " + argsJson);
        webView.getPluginManager().exec("PrinterPlugin", action, callbackId, argsJson);
        return callbackId;
    }

    /**
     * Runs the main looper until a result matches or the time is up, and returns it or null.
     */
    public Result await(Predicate<Result> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (results) {
                for (Result result : results) {
                    if (match.test(result)) {
                        return result;
                    }
                }
            }
            pause(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Lets background threads and the main looper run for a while.
     */
    public void idle(long millis) {
        await(result -> false, millis);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
