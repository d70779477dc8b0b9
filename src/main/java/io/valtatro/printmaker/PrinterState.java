/*
 * Holds one snapshot of printer and Bluetooth status as public fields that callers set directly,
 * and turns it into a JSON object string through toString, with one key per field under the
 * field's own name.
 */
package io.valtatro.printmaker;

import org.json.JSONObject;

public class PrinterState {
    public String bluetoothState;
    public boolean connected;
    public String printerName;
    public boolean isAcceptingConnections;
    public String printerImmutableName;
    public String printerSerialNumber;
    public String printerFirmwareVersion;
    public String printerHardwareVersion;
    public String printerInkLevel;
    public int printerBatteryLevel;
    public String targetPrinterIdentifier;
    public String processingBLEDeviceSerialNumber;
    public boolean virtual;

    /**
     * Starts from defaults so that a new state already serializes to a full object: empty strings,
     * false flags, zero battery, "UNKNOWN" Bluetooth state and "0%" ink.
     */
    public PrinterState() {
        this.bluetoothState = "UNKNOWN";
        this.connected = false;
        this.printerName = "";
        this.isAcceptingConnections = false;
        this.printerImmutableName = "";
        this.printerSerialNumber = "";
        this.printerFirmwareVersion = "";
        this.printerHardwareVersion = "";
        // Ink level is a text value with a percent sign, while battery level is an int, so the
        // JSON shows "0%" next to 0.
        this.printerInkLevel = "0%";
        this.printerBatteryLevel = 0;
        this.targetPrinterIdentifier = "";
        this.processingBLEDeviceSerialNumber = "";
        this.virtual = false;
    }

    @Override
    public String toString() {
        // A field later set to null drops its key, since put with a null value removes the
        // mapping.
        JSONObject printerState = new JSONObject();
        try {
            printerState.put("bluetoothState", this.bluetoothState);
            printerState.put("connected", this.connected);
            printerState.put("printerName", this.printerName);
            printerState.put("isAcceptingConnections", this.isAcceptingConnections);
            printerState.put("printerImmutableName", this.printerImmutableName);
            printerState.put("printerSerialNumber", this.printerSerialNumber);
            printerState.put("printerFirmwareVersion", this.printerFirmwareVersion);
            printerState.put("printerHardwareVersion", this.printerHardwareVersion);
            printerState.put("printerInkLevel", this.printerInkLevel);
            printerState.put("printerBatteryLevel", this.printerBatteryLevel);
            printerState.put("targetPrinterIdentifier", this.targetPrinterIdentifier);
            printerState.put("processingBLEDeviceSerialNumber", this.processingBLEDeviceSerialNumber);
            printerState.put("virtual", this.virtual);
        } catch (Exception err) {
            System.out.println("An error occured while stringifying PrinterState");
            System.out.println(err.toString());
        }
        return printerState.toString();
    }
}
