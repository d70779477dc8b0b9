package io.valtatro.printmaker;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

import leda.DeviceController;
import leda.DeviceScanner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge that routes JS actions to the shared DeviceScanner and DeviceController. The
 * scanner, controller, Bluetooth manager and both queues are static, so each initialize replaces
 * them for every instance.
 */
public class PrinterPlugin extends CordovaPlugin {
    private final String mTag = "PrinterPlugin";

    /**
     * Replaced on every initialize. The controller is wired to whichever queues exist at that
     * time.
     */
    public static PrinterEventQueue printerProgressChannel;
    public static PrinterEventQueue deviceMessageChannel;

    private static BluetoothManager bluetoothManager;
    private static DeviceScanner scanner;
    private static DeviceController controller;
    private static PermissionManager permissionManager;

    private static final int REQUEST_CODE_ENABLE_PERMISSION = 55433;
    private static final int LOCATION_PERMISSION_CODE = 0;

    // Callbacks kept open for commands that reply more than once
    private ArrayList<CallbackContext> outstandingCommands;
    private void sendJSONString(JSONObject message, CallbackContext command, Boolean keepCallback) {
        sendString(message.toString(), command, keepCallback);
    }
    /**
     * Sends one OK reply. If the callback is kept open and its id is not yet tracked, an extra
     * open OK reply carrying the callback id goes first. That gives the JS side the handle it
     * later passes to endMultiCallbackCommand.
     */
    private void sendString(String message, CallbackContext command, Boolean keepCallback) {
        PluginResult reply = new PluginResult(PluginResult.Status.OK, message);
        reply.setKeepCallback(keepCallback);

        // Because of short-circuiting, callbacks closed after one reply are never tracked.
        if (keepCallback && trackOutstandingCommand(command)) {
            // In order for the blocking callback pattern to work, we need to
            // send an additional 'OK' message as soon as the callback is invoked
            PluginResult handleIdResult = new PluginResult(PluginResult.Status.OK, command.getCallbackId());
            handleIdResult.setKeepCallback(true);
            command.sendPluginResult(handleIdResult);
        }

        command.sendPluginResult(reply);
    }
    /**
     * Matches by callback id, not by object. Returns true only the first time an id is seen, so
     * the handle reply goes out once per callback.
     */
    private boolean trackOutstandingCommand(CallbackContext command) {
        boolean addedCommand = true;
        for (Integer i = 0; i < outstandingCommands.size(); i++) {
            CallbackContext cmd = outstandingCommands.get(i);
            if (cmd.getCallbackId().equals(command.getCallbackId())) {
                addedCommand = false;
                break;
            }
        }
        if (addedCommand) {
            outstandingCommands.add(command);
        }
        return addedCommand;
    }
    /**
     * Closes the tracked callback with the matching id by sending OK true. Then answers the
     * calling command with OK true, or with NO_RESULT false when the id is unknown. The entry
     * leaves outstandingCommands.
     */
    private boolean endOutstandingCommand(CallbackContext command, String callbackId) {
        // Check outstandingCommands for the provided callback, close it and return true/false
        boolean foundCommand = false;
        CallbackContext foundCallback = null;
        for (Integer i = 0; i < outstandingCommands.size(); i++) {
            CallbackContext cmd = outstandingCommands.get(i);
            if (cmd.getCallbackId().equals(callbackId)) {
                foundCommand = true;
                foundCallback = cmd;
                break;
            }
        }

        PluginResult.Status status = PluginResult.Status.NO_RESULT;
        if (foundCommand) {
            status = PluginResult.Status.OK;
        }

        if (foundCommand && foundCallback != null) {
            PluginResult reply = new PluginResult(status, foundCommand);
            reply.setKeepCallback(false);
            // terminate the callback while we're here
            foundCallback.sendPluginResult(reply);
            outstandingCommands.remove(foundCallback);
        }

        command.sendPluginResult(new PluginResult(status, foundCommand));

        return foundCommand;
    }

    // PrintMakerPrintJob keeps track of the image chunks we
    // get from the WebView
    public PrintMakerPrintJob pendingJob = null;

    /**
     * The queues are created before the controller so they can be attached to it right after.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.outstandingCommands = new ArrayList<CallbackContext>();
        this.bluetoothManager = (BluetoothManager)cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

        // attach printerEventQueues for device messages and print progress
        deviceMessageChannel = new PrinterEventQueue();
        printerProgressChannel = new PrinterEventQueue();

        Context androidContext = cordova.getActivity().getApplicationContext();
        PackageManager androidPackageManager = cordova.getActivity().getPackageManager();

        this.scanner = new DeviceScanner(androidPackageManager);
        this.controller = new DeviceController(bluetoothManager, androidContext);
        this.controller.setDeviceMessageChannel(deviceMessageChannel);
        this.controller.setPrintProgressChannel(printerProgressChannel);

        // The activity has started by now, so the launcher is registered on its registry directly.
        this.permissionManager = new PermissionManager();
        this.permissionManager.initialize(cordova.getActivity(), cordova.getActivity().getActivityResultRegistry().register(
                "PrinterPluginPermissions", new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> Log.i(mTag, "Permission results: " + granted)));
    }

    /**
     * Each branch's return value is what Cordova sees, and false is reported back to JS as an
     * invalid action. Actions that read args.get(0) throw JSONException when no argument is given.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext command) throws JSONException {
        if (action.equals("sayHello")) {
            Log.i(mTag, "Hello PrinterPlugin");
            return true;
        }
        else if (action.equals("showAccessoryPicker")) {
            Log.i(mTag, "------ showAccessoryPicker");
            return this.showAccessoryPicker(command);
        }
        else if (action.equals("getPrinterData")) {
            Log.i(mTag, "------ getPrinterData");
            return this.getPrinterData(command);
        }
        else if (action.equals("scanForDevices")) {
            Log.i(mTag, "------ scanForDevices");
            return this.scanForDevices(command);
        }
        else if (action.equals("targetDeviceByIdentifier")) {
            Log.i(mTag, "------ targetDeviceByIdentifier");
            String identifier = args.get(0).toString();
            return this.targetDeviceByIdentifier(command, identifier);
        }
        else if (action.equals("stopScanForDevices")) {
            Log.i(mTag, "------ stopScanForDevices");
            return this.stopScanForDevices(command);
        }
        else if (action.equals("endMultiCallbackCommand")) {
            Log.i(mTag, "------ endMultiCallbackCommand");
            String commandId = args.get(0).toString();
            return this.endMultiCallbackCommand(command, commandId);
        }
        else if (action.equals("resetSavedPrinter")) {
            Log.i(mTag, "------ resetSavedPrinter");
            return this.resetSavedPrinter(command);
        }
        else if (action.equals("openDeviceMessageChannel")) {
            Log.i(mTag, "------ openDeviceMessageChannel");
            return this.openDeviceMessageChannel(command);
        }
        else if (action.equals("spoolImageChunk")) {
            // parse the image data,
            String para = args.get(0).toString();
            // The argument is a JSON string and is parsed again here. A chunk is appended only
            // when its jobId, compared as text, matches the pending job.
            JSONObject imageData = new JSONObject(para);
            // See if we already have an in-flight print job. This value
            // gets set to null after every print command is completed
            if (pendingJob != null && imageData.get("jobId").toString().equals(pendingJob.jobId)) {
                // Add the image chunk to our PrintMakerPrintJob object; a chunk it can't take fails
                if (pendingJob.spoolJobChunk(imageData) == -1) {
                    command.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, false));
                    return true;
                }
            }
            else {
                // A chunk with a different jobId starts a new job and drops any unfinished one.
                // Every chunk taken gets OK true at once, before anything reaches the printer.
                pendingJob = new PrintMakerPrintJob(imageData);
            }
            // success
            command.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            return true;
        }
        else if (action.equals("printImage")) {
            Log.i(mTag, "------ printImage");
            // parse the image data,
            String para = args.get(0).toString();
            JSONObject imageData = new JSONObject(para);

            return printImage(command, imageData);
        }

        // Echo unrecognized commands to LogCat
        Log.d(mTag, "Unrecognized command: " + action);
        return false;
    }

    // =========================================
    // Methods matching plugin interface methods
    // =========================================

    private boolean showAccessoryPicker(CallbackContext command) {
        // No-op. Included for consistency to our iOS Plugin interface
        Log.i(mTag, "AccessoryPicker is only needed in iOS. No-op in Android");
        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        return true;
    }

    private boolean getPrinterData(CallbackContext command) {
        controller.readPrinterState(command);
        return true;
    }

    private boolean scanForDevices(CallbackContext command) {
        // Every list update goes through sendString with the callback kept open, so the first
        // update also delivers the callback id handle. onStop sends the final reply and closes the
        // callback.
        DeviceScanner.DeviceChangeCallback devicesListCallback = new DeviceScanner.DeviceChangeCallback() {
            @Override
            public void onChange(JSONArray devices) {
                String deviceStr = devices.toString();
                // send the current device list, keeping the callback open
                sendString(deviceStr, command, true);
            }

            @Override
            public void onStop() {
                // once scanning completes, send a final result and close the callback
                PluginResult reply = new PluginResult(PluginResult.Status.OK, true);
                reply.setKeepCallback(false);
                command.sendPluginResult(reply);
                outstandingCommands.remove(command);
                return;
            }
        };
        permissionManager.assertPermissions();
        // Returns at once; results arrive through the callback above.
        scanner.startScan(devicesListCallback);

        // Leave callback open...
        return true;
    }

    private boolean targetDeviceByIdentifier(CallbackContext command, String identifier) {
        return controller.targetDeviceByAddress(identifier, command);
    }

    private boolean stopScanForDevices(CallbackContext command) {
        scanner.stopScan();
        // return success
        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        return true;
    }

    private boolean endMultiCallbackCommand(CallbackContext command, String callbackId) {
        return endOutstandingCommand(command, callbackId);
    }

    private boolean resetSavedPrinter(CallbackContext command) {
        BluetoothState.setConnectionState(false, null);
        BluetoothState.saveConnectionState(cordova.getActivity().getApplicationContext());
        command.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
        return true;
    }

    private boolean openDeviceMessageChannel(CallbackContext command) {
        // No reply is sent here. The queue keeps the callback and sends device messages through it
        // later.
        deviceMessageChannel.setContext(command);
        return true;
    }

    private boolean printImage(CallbackContext command, JSONObject imageData) {
        // Set before sending so that progress events reach this call's callback.
        printerProgressChannel.setContext(command);

        // Check to see if we have a cached pending job that is ready to print
        PrintMakerPrintJob printJob;
        // A completed spooled job takes precedence and imageData is ignored. Otherwise the job is
        // built from imageData alone.
        if (pendingJob != null && pendingJob.complete) {
            System.out.println("Pending Job...");
            printJob = pendingJob;
            return printImageWithJob(command, printJob);
        }

        printJob = new PrintMakerPrintJob(imageData);
        return printImageWithJob(command, printJob);
    }

    private boolean printImageWithJob(CallbackContext command, PrintMakerPrintJob printJob) {
        try {
            // Progress starts at 0 for every job.
            printerProgressChannel.push("printProgress", 0f);
            boolean jobStarted = controller.sendPrintJob(printJob);
            // clear pending job
            pendingJob = null;
            return jobStarted;
        } catch (Exception err) {
            System.out.println("An error occurred while printing");
            System.out.println(err.toString());
            return false;
        }
    }
}
