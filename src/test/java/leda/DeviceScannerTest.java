/*
 * Drives DeviceScanner directly, with no plugin or host, on a package manager that reports BLE
 * support. Each list the scanner reports is turned into the text of its addresses. Advertisements
 * then reach every registered Robolectric LE scan callback, either through
 * StandInPrinter.advertise or by hand for a bare record. The expected lists show which advertisers
 * the scanner takes and that it keeps one entry per address.
 */
package leda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.StandInPrinter;

/**
 * DeviceScanner's choice of advertisements and its list of printers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

    @Test
    public void listsAdvertisersOfOurModelOncePerAddress() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The BLE feature is set before the scanner is built from this package manager.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        List<String> lists = new ArrayList<>();
        DeviceScanner scanner = new DeviceScanner(packageManager);
        scanner.startScan(new DeviceScanner.DeviceChangeCallback() {
            @Override
            public void onChange(JSONArray devices) {
                List<String> addresses = new ArrayList<>();
                for (int i = 0; i < devices.length(); i++) {
                    addresses.add(devices.optJSONObject(i).optString("address"));
                }
                lists.add(addresses.toString());
            }

            @Override
            public void onStop() {
            }
        });
        StandInPrinter ours = printer("00:11:22:33:44:A1", 19944);
        ours.advertise();
        // An advertiser of another super model (1234).
        printer("00:11:22:33:44:A2", 1234).advertise();
        // A record with only a flags structure (length 2, type 0x01, value 0x06) and no service
        // data, delivered to the callbacks the same way advertise() does.
        ScanResult plain = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:A3"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -40, 0);
        ShadowBluetoothLeScanner le = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : le.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, plain);
        }
        ours.advertise();
        printer("00:11:22:33:44:A4", 19944).advertise();
        // Five advertisements give three lists. The other model and the bare record cause no call
        // at all, while the repeat from A1 gives the same one-entry list again.
        assertEquals(Arrays.asList("[00:11:22:33:44:A1]", "[00:11:22:33:44:A1]", "[00:11:22:33:44:A1, 00:11:22:33:44:A4]"), lists);
    }

    private static StandInPrinter printer(String address, int superModel) {
        // Leaves the default name; only the address and super model matter to the scanner here.
        StandInPrinter.Settings settings = new StandInPrinter.Settings();
        settings.address = address;
        settings.superModel = (short) superModel;
        return StandInPrinter.start(settings);
    }
}
