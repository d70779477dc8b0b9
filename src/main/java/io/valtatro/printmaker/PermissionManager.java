/*
 * Checks the Bluetooth and location runtime permissions against the host activity. When any are
 * missing, it asks the user in a dialog and passes just those permissions to the result launcher
 * supplied at initialization. initialize must run before any check, because every check reads the
 * activity and the dialog button uses the launcher. The bluetoothPermissionsGranted flag is
 * exposed read-only through its getter.
 */
package io.valtatro.printmaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.apache.cordova.CordovaInterface;

public class PermissionManager {

    private final String mTag = "PermissionManager";

    private boolean bluetoothPermissionsGranted = false;

    Activity activity;

    CordovaInterface cordova;

    private ActivityResultLauncher<String[]> requestPermissionLauncher;

    /**
     * Constructor -- initializes class properties
     */
    public PermissionManager(){
    }

    /**
     * Both references are stored here, so calling assertPermissions before this dereferences null
     * activity and launcher fields.
     */
    public void initialize(Activity activity, ActivityResultLauncher<String[]> requestPermissionLauncher){
        this.activity = activity;
        this.requestPermissionLauncher = requestPermissionLauncher;
    }

    public boolean getBluetoothPermissionsGranted() {
        return bluetoothPermissionsGranted;
    }

    /**
     * Checks whether the requisite permissions have been granted for Bluetooth to work
     * If not, shows a dialog that lets the user request the missing permissions
     * @return always true
     */
    public boolean assertPermissions(){
        // Collects each permission not yet granted. If it stays empty, no dialog is shown and
        // nothing is requested.
        ArrayList<String> permissionsNeeded = new ArrayList<String>();


        checkSinglePermission(permissionsNeeded, android.Manifest.permission.BLUETOOTH);
        checkSinglePermission(permissionsNeeded, android.Manifest.permission.BLUETOOTH_ADMIN);

        checkSinglePermission(permissionsNeeded, android.Manifest.permission.ACCESS_FINE_LOCATION);
        checkSinglePermission(permissionsNeeded, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API level 31 (S) on, so older
        // devices check just the four permissions above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkSinglePermission(permissionsNeeded, android.Manifest.permission.BLUETOOTH_SCAN);
            checkSinglePermission(permissionsNeeded, android.Manifest.permission.BLUETOOTH_CONNECT);
        }

        if(permissionsNeeded.size() > 0) {
            for (int i = 0; i < permissionsNeeded.size(); i++) {
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionsNeeded.get(i));
            }

            // The launcher runs only if the user taps the positive button, so dismissing the
            // dialog requests nothing. The method has already returned true by then, whatever the
            // user chooses.
            new AlertDialog.Builder(activity)
                    .setTitle("Grant Bluetooth Permission?")
                    .setMessage("PrintMaker needs permission to scan for and connect to Bluetooth devices to connect to your printer")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.i(mTag, "Requesting permissions...");
                            // toArray fills the presized array; for example, two missing
                            // permissions give a length-2 String array for the launcher.
                            String[] permArr = new String[permissionsNeeded.size()];
                            requestPermissionLauncher.launch(permissionsNeeded.toArray(permArr));
                        }
                    }).show();
        }
        return true;
    }

    /**
     * Adds the permission to the list only when it is not granted. The boolean is always true and
     * tells the caller nothing.
     */
    private boolean checkSinglePermission(ArrayList<String> permissionsArray, String permission){
        if(ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.i(mTag, permission + " is NOT APPROVED through ContextCompat, Adding to list");
            permissionsArray.add(permission);
        } else {
            Log.i(mTag, permission + " is APPROVED");
        }
        return true;
    }

    /**
     * Requests a single permission at once through ActivityCompat instead of the launcher.
     * requestCode comes back in the activity's permission-result callback.
     */
    private boolean assertSinglePermission(String permission, int requestCode){
        if(ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.i(mTag, permission + " is NOT APPROVED through ContextCompat, REQUESTING NOW");
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            Log.i(mTag, permission + " is APPROVED");
        }
        return true;
    }
}
