package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.fragment.remote.Arch5Fragment;
import com.belririo.tempur_china.activity.fragment.remote.Arch8Fragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.B1RemoteFragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.B2RemoteFragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.C1RemoteFragment;
import com.belririo.tempur_china.activity.fragment.remote.v2.D1RemoteFragment;
import com.belririo.tempur_china.service.BluetoothLeService;
import com.belririo.tempur_china.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Jobs 3 and 14: the remote over Bluetooth LE. Robolectric's GATT shadow stands in for the base;
 * every packet the app writes to it is recorded in order.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRemoteTest {
    static final String BASE = "00:11:22:33:44:55";
    final App app = (App) RuntimeEnvironment.getApplication();
    final List<String> writes = new ArrayList<>();
    BluetoothLeService service;
    ActivityController<MainActivity> controller;
    MainActivity main;
    BluetoothGatt gatt;
    BluetoothGattCallback link;
    BluetoothGattCharacteristic notify;
    /** Set: the base reports its services only when the test runs heldDiscovery. */
    boolean holdDiscovery;
    Runnable heldDiscovery;

    /** A phone with BLE on, the protocol accepted, location granted; the service binds as on Android. */
    static BluetoothLeService phone(App app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SPUtils.put(app, "showprotocol", false);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent bind = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    static UUID uuid(String short16) { return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb"); }

    /** The app starts with a saved base; the base takes the link, shows ffe4 (notify) and ffe9 (write). */
    void connectToSavedBase() {
        service = phone(app);
        SPUtils.put(app, "last_connected_address", BASE);
        SPUtils.put(app, "last_connected_device", "Base");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        gatt = service.getmBluetoothGatt();
        assertEquals(BASE, gatt.getDevice().getAddress());
        BluetoothGattService uart = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(uuid("ffe4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        uart.addCharacteristic(notify);
        uart.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe9"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(uart);
        link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                link.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                heldDiscovery = () -> link.onServicesDiscovered(g, status);
                if (!holdDiscovery) heldDiscovery.run();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                StringBuilder hex = new StringBuilder();
                for (byte b : c.getValue()) hex.append(String.format("%02X", b));
                writes.add(hex.toString());
            }
        });
        shadowOf(gatt).notifyConnection(BASE);
        idle();
    }

    /** The base notifies a status packet: byte 13 flags, byte 14 the timer, the last byte the checksum. */
    void status(int length, int flags, int timer, boolean validChecksum) {
        byte[] packet = new byte[length];
        packet[13] = (byte) flags;
        packet[14] = (byte) timer;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) sum += packet[i];
        packet[length - 1] = (byte) (validChecksum ? ~sum : ~sum + 1);
        notify.setValue(packet);
        link.onCharacteristicChanged(gatt, notify, packet);
        idle();
    }

    /** Chooses a segment of the settings page's remote-type control and goes Home; returns the page shown. */
    static Fragment chooseRemote(MainActivity main, int segment) {
        main.findViewById(R.id.llSettings).performClick();
        idle();
        ((ViewGroup) main.findViewById(R.id.scvRemote)).getChildAt(segment).performClick();
        main.findViewById(R.id.llHome).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.llFragment);
    }

    /**
     * The link drops while the key is held and comes back; the key is released while the services of
     * the new link are still being found. Only the clock packet follows: the key does not resume.
     */
    void releaseWhileServicesAreFound(View key) {
        touch(key, MotionEvent.ACTION_DOWN);
        shadowOf(gatt).notifyDisconnection(BASE);
        idle();
        holdDiscovery = true;
        shadowOf(gatt).notifyConnection(BASE);
        idle();
        touch(key, MotionEvent.ACTION_UP);
        writes.clear();
        holdDiscovery = false;
        heldDiscovery.run();
        idleFor(300);
        assertTrue(writes.toString(), !writes.isEmpty() && writes.stream().allMatch(w -> w.startsWith("E78001")));
    }

    int icon(int id) { return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    void assertTimerLit(int lit) {
        for (int id : new int[]{R.id.ivTimer10, R.id.ivTimer20, R.id.ivTimer30}) {
            assertEquals(id == lit ? R.drawable.icon_timer_on : R.drawable.icon_timer_off, icon(id));
        }
    }

    @Test
    public void savedBaseConnectsGetsTheClockAndArch13KeysAndLightsTheTimer() {
        connectToSavedBase();
        // The clock packet, once: E7 80 01, year - 1900, month (from 0), day, time, checksum.
        Calendar now = Calendar.getInstance();
        assertEquals(writes.toString(), 1, writes.size());
        String date = String.format("E78001%02X%02X%02X", now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        assertTrue(writes.toString(), writes.get(0).startsWith(date) && writes.get(0).length() == 20);
        writes.clear();

        // Head up held for 350 ms: a packet at 0, 100, 200 and 300 ms; key 0 once on release.
        View headUp = main.findViewById(R.id.btnHeadUp);
        touch(headUp, MotionEvent.ACTION_DOWN);
        idleFor(350);
        assertEquals(Collections.nCopies(4, "E5FE160100000005"), writes);
        touch(headUp, MotionEvent.ACTION_UP);
        idleFor(300);
        assertEquals(Arrays.asList("E5FE160000000006"), writes.subList(4, writes.size()));

        // Flat is one-shot: one packet for press and release, sent on release (little-endian key 08000000);
        // a touch the system cancels sends nothing.
        writes.clear();
        View flat = main.findViewById(R.id.btnFlat);
        touch(flat, MotionEvent.ACTION_DOWN);
        touch(flat, MotionEvent.ACTION_UP);
        touch(flat, MotionEvent.ACTION_DOWN);
        touch(flat, MotionEvent.ACTION_CANCEL);
        idleFor(300);
        assertEquals(Arrays.asList("E5FE1600000008FE"), writes);

        // Status packets (16 or 19 bytes) light the timer icon of byte 14, unless the checksum is wrong
        // or bit 5 of byte 13 is set.
        status(16, 0, 2, true);
        assertTimerLit(R.id.ivTimer20);
        status(16, 0, 3, false);
        assertTimerLit(R.id.ivTimer20);
        status(19, 0xDF, 3, true);
        assertTimerLit(R.id.ivTimer30);
        status(16, 0x20, 1, true);
        status(19, 0x20, 1, true);
        assertTimerLit(R.id.ivTimer30);

        // Leaving the app drops the link.
        controller.pause().stop();
        assertFalse(shadowOf(gatt).isConnected());
        assertFalse(main.ismConnected());
    }

    @Test
    public void releaseAfterLinkLossStopsTheRepeatWithoutKeyZeroAndScreenOffDisconnects() {
        connectToSavedBase();
        View headUp = main.findViewById(R.id.btnHeadUp);
        touch(headUp, MotionEvent.ACTION_DOWN);
        shadowOf(gatt).notifyDisconnection(BASE);
        idle();
        touch(headUp, MotionEvent.ACTION_UP);
        writes.clear();
        // The base comes back: only the clock packet goes out, the released key does not resume.
        shadowOf(gatt).notifyConnection(BASE);
        idleFor(300);
        assertTrue(writes.toString(), !writes.isEmpty() && writes.stream().allMatch(w -> w.startsWith("E78001")));

        releaseWhileServicesAreFound(headUp);

        // MainActivity's other packet calls go out the same way: the device name (a long one keeps its
        // first 15 bytes), and shut-down twice.
        writes.clear();
        main.sendDeviceName("Bed");
        main.sendDeviceName("Master bedroom left");
        main.oneKeyShutDown();
        assertEquals(Arrays.asList("EF0242656400000000000000000000000003", "EF024D617374657220626564726F6F6D207A",
                "E180049A", "E180049A"), writes);

        // A link that drops as on a phone (the base out of range: status 8) leaves the app not connected.
        link.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertFalse(main.ismConnected());

        shadowOf(gatt).notifyConnection(BASE);
        idle();
        assertTrue(main.ismConnected());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertFalse(main.ismConnected());
    }

    @Test
    public void otherRemotesChosenInSettingsSendTheirKeys() {
        connectToSavedBase();
        // Segment, page, a held key and its packet, a one-shot key and its packet.
        Object[][] remotes = {
                {0, Arch5Fragment.class, R.id.headDown, "E5FE160200000004", R.id.flat, "E5FE1600000008FE"},
                {1, Arch8Fragment.class, R.id.btnHeadDown, "E5FE160200000004", R.id.btnZg, "E5FE1600100000F6"},
                {3, B1RemoteFragment.class, R.id.btnLounge, "E5FE1600200000E6", R.id.btnLevel, "E5FE160001000005"},
                {4, B2RemoteFragment.class, R.id.btnHeadDown, "E5FE160200000004", R.id.btnLevel2, "E5FE1600001000F6"},
                {5, C1RemoteFragment.class, R.id.btnHeadUp, "E5FE160100000005", R.id.btnMasHeadMin, "E5FE160000800086"},
                {6, D1RemoteFragment.class, R.id.btnTiltUp, "E5FE1610000000F6", R.id.btnMasFootMin, "E5FE160000000105"},
        };
        for (Object[] remote : remotes) {
            assertTrue(((Class<?>) remote[1]).isInstance(chooseRemote(main, (int) remote[0])));
            writes.clear();
            View held = main.findViewById((int) remote[2]);
            touch(held, MotionEvent.ACTION_DOWN);
            idleFor(250);
            touch(held, MotionEvent.ACTION_UP);
            // A one-shot touch that the system cancels sends nothing; the next one sends its key.
            View once = main.findViewById((int) remote[4]);
            touch(once, MotionEvent.ACTION_DOWN);
            touch(once, MotionEvent.ACTION_CANCEL);
            touch(once, MotionEvent.ACTION_DOWN);
            touch(once, MotionEvent.ACTION_UP);
            List<String> expected = new ArrayList<>(Collections.nCopies(3, (String) remote[3]));
            expected.addAll(Arrays.asList("E5FE160000000006", (String) remote[5]));
            assertEquals(expected, writes);
            releaseWhileServicesAreFound(held);
            // The v2 pages show the timer; Arch5 and Arch8 have no timer icon.
            if ((int) remote[0] > 2) {
                status(16, 0, 3, true);
                assertEquals(R.drawable.ic_timer_30min, icon(R.id.ivTimer));
            }
        }
    }
}
