/*
 * Drives the BLE device choice end to end under Robolectric: MainActivity's settings page launches
 * BluetoothSearchActivity for a result, two shadow scan results fill its list, and item clicks
 * write the choice to SPUtils. The result is then handed back to MainActivity, which must show the
 * remote label, an Arch13Fragment and a GATT link to the chosen address. Helpers from
 * BleRemoteTest supply the service and run queued main-thread work between steps.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.belririo.tempur_china.activity.BluetoothSearchActivity;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.fragment.remote.Arch13Fragment;
import com.belririo.tempur_china.service.BluetoothLeService;
import com.belririo.tempur_china.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 4: Settings > select device in BLE mode opens the BLE search; the scan's finds are listed and
 * the chosen base is stored, the remote page comes back and connects to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSearchTest {
    static final String BASE = "C4:BE:84:00:00:01";

    @Test
    public void selectDeviceScansListsStoresTheChoiceAndConnectsToIt() {
        App app = (App) RuntimeEnvironment.getApplication();
        BluetoothLeService service = BleRemoteTest.phone(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both devices come from the default adapter by address; only this one gets a name, so the
        // other row has to fall back to the nodata2 string.
        BluetoothDevice base = adapter.getRemoteDevice(BASE);
        shadowOf(base).setName("Tempur base");
        BluetoothDevice nameless = adapter.getRemoteDevice("C4:BE:84:00:00:02");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BleRemoteTest.idle();

        main.findViewById(R.id.llSettings).performClick();
        BleRemoteTest.idle();
        BleRemoteTest.touch(main.findViewById(R.id.btnSelectDevice), MotionEvent.ACTION_UP);
        // Only the ACTION_UP half of a touch is sent; the launch is recorded, not run, so the
        // search screen is built from this intent below.
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The test pins the request code to 11, the same request that is answered through
        // receiveResult further down.
        assertEquals(11, search.requestCode);

        // Both advertise; the screen's scan finds them and lists them by name (or "no name") and address.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(base, null, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(nameless, null, -70, 0));
        // Built only after both scan results are queued, so the scan it starts at setup can report
        // both.
        Activity screen = Robolectric.buildActivity(BluetoothSearchActivity.class, search.intent).setup().get();
        ListView list = screen.findViewById(R.id.devicefound);
        // populateItems lays out the rows so that getChildAt can reach them.
        shadowOf(list).populateItems();
        Map<String, String> rows = new HashMap<>();
        // Rows are keyed by address and the base's index is recorded, so the test does not depend
        // on the order in which the scan listed the two devices.
        int chosen = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            String address = ((TextView) list.getChildAt(i).findViewById(R.id.device_address)).getText().toString();
            rows.put(address, ((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
            chosen = BASE.equals(address) ? i : chosen;
        }
        assertEquals(2, rows.size());
        assertEquals("Tempur base", rows.get(BASE));
        assertEquals(screen.getString(R.string.nodata2), rows.get("C4:BE:84:00:00:02"));
        // A nameless base is saved under the name its row shows.
        shadowOf(list).performItemClick(1 - chosen);
        assertEquals(screen.getString(R.string.nodata2), SPUtils.get(app, "last_connected_device", ""));
        // Clicking the base then overwrites the stored name, sets RESULT_OK and finishes the
        // screen.
        shadowOf(list).performItemClick(chosen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals(BASE, SPUtils.get(app, "last_connected_address", ""));
        assertEquals("Tempur base", SPUtils.get(app, "last_connected_device", ""));

        // The result carries no data intent; the connection checked below must match the address
        // the search screen stored.
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, null);
        BleRemoteTest.idle();
        assertEquals(main.getString(R.string.remote), ((TextView) main.findViewById(R.id.tvLabel)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.llFragment) instanceof Arch13Fragment);
        assertEquals(BASE, service.getmBluetoothGatt().getDevice().getAddress());
    }
}
