/*
 * Keeps one printer connection for a Cordova plugin and reports its state. Construction reads the
 * default Bluetooth adapter into printerState and, when Bluetooth is on, tries once to reconnect
 * to the device saved by BluetoothState. That auto-connect, or targetDeviceByAddress, hands a
 * BluetoothDevice to convertBleToBtc, which replaces the message client. The client's listener
 * updates printerState and mConnected and pushes progress and device events to the two
 * PrinterEventQueue channels, so the setters should run before a connection produces events.
 * sendPrintJob and readPrinterState talk to the printer only while mConnected is true.
 */
package leda;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.hp.lpp.HPLPPBluetoothDevice;
import com.hp.lpp.HPLPPMessageClient;
import com.hp.lpp.HPLPPPrintParameters;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.transport.TransportInterface;

import io.valtatro.printmaker.BluetoothState;
import io.valtatro.printmaker.PrintMakerPrintJob;
import io.valtatro.printmaker.PrinterEventQueue;
import io.valtatro.printmaker.PrinterState;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DeviceController {
    /**
     * Receives a contentionError event for each target event reported by the listener; it stays
     * null until setDeviceMessageChannel is called.
     */
    private PrinterEventQueue deviceMessageChannel;
    /**
     * Receives printSendProgress, printSendComplete and printSendError; its pushes sit inside try
     * blocks, so a missing channel is only logged.
     */
    private PrinterEventQueue printProgressChannel;

    private BluetoothDevice bluetoothDevice;
    private BluetoothManager bluetoothManager;

    /**
     * Shared with callers and serialized by readPrinterState through toString, so every field set
     * here is what the plugin reports.
     */
    public PrinterState printerState;
    /**
     * Set only by the listener's CONNECTED and DISCONNECTED branches, unlike
     * printerState.connected, which convertBleToBtc sets to true at once; printing and status
     * reads check this flag.
     */
    private boolean mConnected = false;
    private JSONArray spooledJob;

    private static final String TAG = "DeviceController";
    public static final String ACTION_GATT_CONNECTION_SUCCESS = "Connection Success";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private Context applicationContext;
    /**
     * Set after the first tryAutoConnect, so later checkBluetoothState calls, such as those from
     * readPrinterState, do not reconnect again.
     */
    private boolean hasAttemptedAutoConnected = false;

    /**
     * Codes compared with the hash code of a target event's payload in onTargetEvent.
     */
    public class EngineMessageType {
        public static final int doorOpen = 66120;
        public static final int lowOnInk = 66108;
        public static final int penMissing = 66103;
        public static final int criticalBattery = 66147;
        public static final int veryLowBattery = 66148;
        public static final int lowBattery = 66149;
    }

    /**
     * Null until the first convertBleToBtc, which replaces it; reconnect, sendPrintJob and
     * readPrinterState call it directly.
     */
    HPLPPMessageClient hplppMessageClient;

    public DeviceController(BluetoothManager bluetoothManager, Context applicationContext) {
        initialize(bluetoothManager, applicationContext);
    }

    /**
     * applicationContext must be stored before checkBluetoothState, because the auto-connect it
     * may start loads and saves state through that context; a fresh PrinterState discards any
     * earlier name or levels.
     */
    public void initialize(BluetoothManager bluetoothManager, Context applicationContext) {
        this.bluetoothManager = bluetoothManager;
        this.applicationContext = applicationContext;

        this.printerState = new PrinterState();
        checkBluetoothState();
    }

    private void checkBluetoothState() {

        // Uses the process-wide default adapter rather than the adapter from bluetoothManager; a
        // null adapter means the device has no Bluetooth at all.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            printerState.bluetoothState = "unsupported";
        } else if (!bluetoothAdapter.isEnabled()) {
            printerState.bluetoothState = "poweredOff";
        } else {
            printerState.bluetoothState = "poweredOn";
            // Auto-connect runs only when the adapter is enabled; the flag inside tryAutoConnect
            // limits it to one attempt.
            tryAutoConnect();
        }


        Log.i(TAG,"Bluetooth State: " + printerState.bluetoothState);
    }

    public void tryAutoConnect() {
        try {
            if(hasAttemptedAutoConnected == false) {
                System.out.println("Attempting to auto connect to last connected device");
                // Loads the saved state before asking for the device; a null device means no
                // earlier connection was recorded.
                BluetoothState.loadConnectionState(applicationContext);
                BluetoothDevice bluetoothDevice = BluetoothState.getDevice();
                if(bluetoothDevice != null) {
                    System.out.println("Automatically reconnecting to " + bluetoothDevice.getAddress());
                    convertBleToBtc(bluetoothDevice);
                }
            }
        } catch(Exception e) {
            System.out.println("Error while reloading bluetooth state");
            System.out.println(e.toString());
        }

        // Set even when loading threw or no device was saved, so a failed first attempt is not
        // retried.
        hasAttemptedAutoConnected = true;
    }

    public void setDeviceMessageChannel(PrinterEventQueue eventChannel) {
        deviceMessageChannel = eventChannel;
    }
    public void setPrintProgressChannel(PrinterEventQueue eventChannel) {
        printProgressChannel = eventChannel;
    }

    public boolean targetDeviceByAddress(String address, CallbackContext callbackContext) {
        // Find the matched device for single Device
        BluetoothDevice bleDevice;
        BluetoothAdapter bt = bluetoothManager.getAdapter();
        // Overwrites the stored device before connecting; the OK result below only means a
        // connection was started, and its outcome arrives later through the listener.
        bleDevice = bt.getRemoteDevice(address);

        bluetoothDevice = bleDevice;
        if (bluetoothDevice != null) {
            convertBleToBtc(bleDevice);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            return true;
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, false));
            return false;
        }
    }

    public void reconnect() {
        // Reuses the client built by the last convertBleToBtc, so at least one target call must
        // come first.
        hplppMessageClient.connect();
    }

    /**
     * Each call disconnects the previous client, then builds a new client and listener and
     * overwrites hplppMessageClient. The address is used as both identifier and serial number.
     * connected is set to true before the transport reports anything, and the listener's state
     * callbacks then overwrite it.
     */
    private void convertBleToBtc(BluetoothDevice bluetoothDevice) {
        printerState.printerName = bluetoothDevice.getName();
        printerState.targetPrinterIdentifier = bluetoothDevice.getAddress();
        printerState.printerSerialNumber = bluetoothDevice.getAddress();
        printerState.connected = true;

        // Wraps the platform device for the client; the FeatureTable and helper are built fresh
        // for each connection.
        HPLPPBluetoothDevice device = new HPLPPBluetoothDevice(bluetoothDevice);

        FeatureTable table = new FeatureTable();
        DeviceSupportHelper support = new DeviceSupportHelper(table);


        HPLPPMessageClient.HPLPPListener listener = new HPLPPMessageClient.HPLPPListener() {
            @Override
            public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
                Log.d("Connection State", state.toString());
                // DISCONNECTED clears both flags and records the state with the device in
                // BluetoothState.
                if(state.toString() == "DISCONNECTED") {
                    printerState.connected = false;
                    mConnected = false;
                    BluetoothState.setConnectionState(false, bluetoothDevice);
                } else if(state.toString() == "CONNECTED") {
                    // CONNECTED sets both flags and saves the state, which is what tryAutoConnect
                    // loads on a later start.
                    printerState.connected = true;
                    mConnected = true;
                    BluetoothState.setConnectionState(true, bluetoothDevice);

                    try {
                        BluetoothState.saveConnectionState(applicationContext);
                    } catch(Exception e) {
                        System.out.println("Error while saving bluetooth state");
                        System.out.println(e.toString());
                    }
                } else if(state.toString() == "CONNECTING") {
                    // CONNECTING clears only printerState.connected; mConnected keeps its previous
                    // value.
                    printerState.connected = false;
                    Log.i(TAG, "Printer connecting");
                }
            }

            @Override
            public void onOnboardingStateChanged(TransportInterface.OnboardingState state) {

            }

            @Override
            public void sendAnalyticsEvent(String category, String action, String label) {

            }

            // On print progress
            @Override
            public void onOperationProgress(HPLPPMessageClient.Operation operation, float progress) {
                Log.i(TAG,"onOperationProgress: " +String.valueOf(progress));
                try {
                    // The progress value is passed on exactly as the client reports it.
                    printProgressChannel.push("printSendProgress", progress);
                } catch(Exception e) {
                    System.out.println("An exception occurred onOperationProgress");
                    System.out.println(e.toString());
                }
            }

            // When a print has been sent successfully
            @Override
            public void onOperationCompleted(HPLPPMessageClient.Operation operation) {
                try {
                    // The final push always carries 100 before the channel's current context is
                    // closed, so the next print starts in a new context.
                    printProgressChannel.push("printSendComplete", 100.0F);
                    printProgressChannel.endCurrentContext();
                } catch(Exception e) {
                    System.out.println("An exception occurred onOperationCompleted");
                    System.out.println(e.toString());
                }
            }

            @Override
            public void onOperationPaused(HPLPPMessageClient.Operation operation) {

            }

            @Override
            public void onOperationError(HPLPPMessageClient.Operation operation, Exception error) {
                Log.d(TAG, "onOperationError: " + error.toString());
                try {
                    // The error ends the print's context, as completion does.
                    printProgressChannel.push("printSendError", error.toString());
                    printProgressChannel.endCurrentContext();
                } catch(Exception e) {
                    System.out.println("An exception occurred onOperationError");
                    System.out.println(e.toString());
                }
            }

            @Override
            public void onPrintJobCreated(Short aShort) {
                Log.d("Print Job", aShort.toString());
            }

            @Override
            public void onConnectionFull() {
                Log.d("Connection full", "full");
            }

            @Override
            public void onBluetoothStackError(Exception error) {
                Log.d("Exception", error.toString());
            }

            @Override
            public void onTargetEvent(TargetEvent targetEvent) {
                Log.d("Target Event", targetEvent.toString());
                // Stays empty for payloads matching none of the codes, so those events still push
                // a contentionError, only with an empty message.
                String errorMessage = "";

                // TODO: make this make sense
                try {
                    // All known engine messages are currently reported as a door-open contention
                    switch(targetEvent.getPayload().hashCode()) {
                        case EngineMessageType.doorOpen:
                            errorMessage = "DOOR_OPEN";
                            break;
                        case EngineMessageType.lowOnInk:
                            errorMessage = "DOOR_OPEN";
                            break;
                        case EngineMessageType.penMissing:
                            errorMessage = "DOOR_OPEN";
                            break;
                        case EngineMessageType.criticalBattery:
                            errorMessage = "DOOR_OPEN";
                            break;
                        case EngineMessageType.veryLowBattery:
                            errorMessage = "DOOR_OPEN";
                            break;
                        case EngineMessageType.lowBattery:
                            errorMessage = "DOOR_OPEN";
                            break;
                        default:
                            errorMessage = "";
                            break;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception onTargetEvent: " + e.toString());
                    Log.d(TAG, "targetEvent.toString = " +targetEvent.toString());
                    errorMessage = targetEvent.toString();
                }

                // TODO:
                // It would be nice to map the return values to some fun arbitrary numbers

                deviceMessageChannel.push("contentionError", errorMessage);
            }
        };

        if (hplppMessageClient != null) {
            // The previous client is disconnected before it is replaced, so only one client is
            // held at a time; connect then starts the new link.
            hplppMessageClient.disconnect();
        }
        hplppMessageClient = new HPLPPMessageClient(applicationContext, device, support, listener);
        hplppMessageClient.connect();
    }

    protected void destroy() {
        // Only drops the reference; no disconnect is called.
        hplppMessageClient = null;
    }

    /**
     * Returns false without sending anything when not connected or when the image type is neither
     * JPEG nor PNG. The base64 image is decoded and re-encoded as JPEG at quality 100. The copy
     * count is passed on unchanged.
     */
    public boolean sendPrintJob(PrintMakerPrintJob printJob) throws Exception {
        // Gated on mConnected rather than printerState.connected, so the early true set in
        // convertBleToBtc does not allow printing before the CONNECTED callback.
        if (mConnected) {
            Log.i(TAG, "Encoded Print Job Image");
            byte[] imageData = Base64.decode(printJob.encoded, Base64.DEFAULT);
            // The image is decoded into a Bitmap before its type is checked, so the bytes sent are
            // a fresh JPEG encoding, not the caller's original file.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (printJob.isJPEG()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            else if (printJob.isPNG()) {
                // PNG jobs raise an exception to the caller instead of returning false like other
                // unsupported types.
                throw new Exception("Printing PNGs hasn't worked in the past, you probably shouldn't do this");
            }
            else {
                Log.i(TAG, "Unsupported image type: " +printJob.imageType);
                return false;
            }
            byte[] byteArray = stream.toByteArray();

            HPLPPPrintParameters params = new HPLPPPrintParameters(byteArray);

            params.setNumCopies(printJob.copies);

            Log.i(TAG, "PARAMS" + params.toString());
            // Returning true only means the job was handed to the client; progress, completion and
            // errors come back through the listener's operation callbacks on printProgressChannel.
            hplppMessageClient.print(params);
            return true;
        } else {
            return false;
        }
    }


    public void readPrinterState(CallbackContext callbackContext) {
        // Refreshes bluetoothState first, so even the disconnected reply carries the adapter's
        // current state.
        checkBluetoothState();
        if(mConnected) {
            // These eight fields are requested, but only battery level and supply level are copied
            // into printerState.
            StatusFields[] statusFields = {
                    StatusFields.BATTERY_STATUS,
                    StatusFields.BATTERY_LEVEL,
                    StatusFields.SYSTEM_FLAGS,
                    StatusFields.CURRENT_JOB,
                    StatusFields.PRINT_STATUS,
                    StatusFields.PRINT_PROGRESS,
                    StatusFields.SUPPLY_LEVEL,
                    StatusFields.SUPPLY_TYPE
            };
            HPLPPMessageClient.HPLPPCallback callback = new HPLPPMessageClient.HPLPPCallback() {
                @Override
                public void onResult(Object response, Throwable error) {
                    // When the response is null, the reply below still goes out with the earlier
                    // cached values; in every case the status sent is OK.
                    ReadStatusResponseMessage castMessage = (ReadStatusResponseMessage) response;
                    if (castMessage != null) {
                        // Battery level is stored as an int, and supply level as its string form.
                        printerState.printerBatteryLevel = castMessage.getBatteryLevel().intValue();
                        printerState.printerInkLevel = castMessage.getSupplyLevel().toString();
                    } else {
                        Log.d(TAG, "readPrinterState returned no response");
                        Log.d(TAG, error.toString());
                    }

                    String contents = printerState.toString();
                    PluginResult pr = new PluginResult(PluginResult.Status.OK, contents);
                    callbackContext.sendPluginResult(pr);
                }
            };
            hplppMessageClient.readAvailableStatus(statusFields, callback);
        } else {
            String contents = printerState.toString();
            PluginResult pr = new PluginResult(PluginResult.Status.OK, contents);
            callbackContext.sendPluginResult(pr);
        }
    }

    private void updateConnectionState(int connectionState) {

    }
}
