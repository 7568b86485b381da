/*
 * Exercises the classic Bluetooth remote through Robolectric's adapter, device and RFCOMM socket
 * shadows. job5 lets MainActivity reconnect to a saved base, reads the 8-byte packets written to
 * the socket while a key is held and released, feeds a status packet back, and checks reconnection
 * after the link drops; job6 goes from settings through BluetoothSearchActivityBaseClass, toggles
 * Bluetooth there and hands the chosen base back to MainActivity. setUp prepares preferences,
 * permissions and an enabled adapter, and the static helpers poll with the main looper idled, send
 * touches and reach private fields by reflection. MainActivity's I/O threads are real, so
 * stopThreads must stop and join them after each test that set main.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belririo.tempur_china.activity.BluetoothSearchActivityBaseClass;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.fragment.remote.Arch8Fragment;
import com.belririo.tempur_china.classicbt.BluetoothConnection;
import com.belririo.tempur_china.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Jobs 5 and 6: the remote over classic Bluetooth (no BLE feature, the default here), with
 * Robolectric's adapter, device and RFCOMM socket standing in for the bed base.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicRemoteTest {
    public static final String MAC_A = "00:11:22:33:44:0A", MAC_B = "00:11:22:33:44:0B";
    /**
     * Both packets are 8 bytes long and differ at index 6, the byte that receivedKeys records, and
     * in the last byte; the sink check accepts nothing else.
     */
    public static final byte[] HEAD_DOWN = {(byte) 0xE5, (byte) 0xFE, 0x16, 0, 0, 0, 2, 0x04};
    public static final byte[] KEY_0 = {(byte) 0xE5, (byte) 0xFE, 0x16, 0, 0, 0, 0, 0x06};

    private App app;
    private BluetoothAdapter adapter;
    /**
     * Stays null unless a test assigns it, which tells stopThreads whether there are threads to
     * stop.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Stored before each test builds an activity, so every activity in these tests starts with
        // this preference already false.
        SPUtils.put(app, "showprotocol", false);
        // Granted up front, so permission checks for these three return granted without any
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** A base as the adapter knows it, with a class (no networking). */
    public static BluetoothDevice base(String mac, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        // BluetoothClass has no public constructor, so it is built by reflection with the
        // UNCATEGORIZED major class; job5 clears it again for a base whose class the phone does
        // not know.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.UNCATEGORIZED)));
        return device;
    }

    /**
     * Checks the condition first, then every 20 ms, idling the main looper each round so posted UI
     * work and handler messages run; after 5 seconds of false results the assertion fails with the
     * label. The final idle runs anything posted by the step that made the condition true.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one event at (0, 0) with equal down and event times, then idles the looper so the
     * view's handlers and anything they posted have run before the caller checks.
     */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads whichever AlertDialog was created last, so callers rely on the dialog they expect
     * being the newest one.
     */
    static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * btCon is a private field of MainActivity, so it is read by reflection; a null field gives a
     * null socket, which the tests treat as no link.
     */
    static BluetoothSocket socketOf(MainActivity main) {
        BluetoothConnection con = ReflectionHelpers.getField(main, "btCon");
        return con == null ? null : con.getSocket();
    }

    /** The two threads are real: stop them (as a pause does) and let them end before the next test. */
    @After
    public void stopThreads() throws Exception {
        if (main == null) return;
        // Both thread fields are read before disconnectClassicBt is called; each non-null thread
        // then gets up to 3 seconds to end, and one still alive fails the test.
        Thread out = ReflectionHelpers.getField(main, "ioTaskThread"), in = ReflectionHelpers.getField(main, "ledTaskThread");
        main.disconnectClassicBt();
        for (Thread thread : new Thread[]{out, in}) {
            if (thread != null) thread.join(3000);
            assertFalse(thread != null && thread.isAlive());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The keys of the packets the base has received so far (the socket's output), 8 bytes each. */
    static String receivedKeys(InputStream sink, StringBuilder keys) throws Exception {
        byte[] packet = new byte[8];
        // Only whole packets are read: with 13 bytes waiting, one packet is taken and 5 bytes stay
        // for the next call. Each packet must be one of the two known ones, and its byte 6 is
        // appended as a decimal digit, so HEAD_DOWN followed by two KEY_0 adds "200"; keys keeps
        // every earlier call's digits, so the return value is the whole history.
        while (sink.available() >= 8) {
            assertEquals(8, sink.read(packet));
            assertTrue(Arrays.equals(packet, HEAD_DOWN) || Arrays.equals(packet, KEY_0));
            keys.append(packet[6]);
        }
        return keys.toString();
    }

    @Test
    public void job5_savedBaseTakesHeldKeysAndLightsTimer() throws Exception {
        // A bonded base whose class the phone does not know yet.
        shadowOf(base(MAC_A, "base-i4 A", BluetoothDevice.BOND_BONDED)).setBluetoothClass(null);
        // With a saved MAC and name, the activity is expected to open the RFCOMM link at startup,
        // which the await below waits for.
        SPUtils.put(app, "last_connected_mac", MAC_A);
        SPUtils.put(app, "last_connected_name", "base-i4 A");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        await("the RFCOMM connection", () -> socketOf(main) != null);
        BluetoothSocket socket = socketOf(main);
        assertTrue(socket.isConnected());
        // Whatever the app writes to the socket arrives on this stream.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder keys = new StringBuilder();

        View headDown = main.findViewById(R.id.btnHeadDown);
        touch(headDown, MotionEvent.ACTION_DOWN);
        // Dropping the zeros counts only head-down packets, so this waits for at least three while
        // the key is held; for example "0222" counts 3.
        await("three Head down packets", () -> receivedKeys(sink, keys).replace("0", "").length() >= 3);
        touch(headDown, MotionEvent.ACTION_UP);
        // The pattern is any zeros, three or more 2s, then at least two 0s, so no head-down packet
        // may follow the release: "0222000" matches, "0222002" does not.
        await("two key-0 packets after release", () -> receivedKeys(sink, keys).matches("0*2{3,}0{2,}"));

        ImageView timer20 = main.findViewById(R.id.ivTimer20);
        assertEquals(R.drawable.icon_timer_off, shadowOf(timer20.getDrawable()).getCreatedFromResId());
        // Status packet: length nibble 6, LED code 0, status 2 (the 20-minute timer), checksum.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{
                (byte) 0xE6, (byte) 0xFE, 0x16, 0, 0, 0, 0, 2, 0x03});
        // The input feeder is what the app reads from the socket; the icon changes only once the
        // read has been handled and the update posted, hence the await.
        await("the 20-minute timer icon", () ->
                shadowOf(timer20.getDrawable()).getCreatedFromResId() == R.drawable.icon_timer_on);
        ImageView timer10 = main.findViewById(R.id.ivTimer10);
        // Only the 20-minute icon may change; the 10-minute icon must still be off.
        assertEquals(R.drawable.icon_timer_off, shadowOf(timer10.getDrawable()).getCreatedFromResId());

        // On the Arch8 page, the base goes out of range while Head down is held, and the key is released
        // before it is back.
        assertTrue(BleRemoteTest.chooseRemote(main, 1) instanceof Arch8Fragment);
        // The Arch8 page has its own button, so the view is looked up again.
        headDown = main.findViewById(R.id.btnHeadDown);
        touch(headDown, MotionEvent.ACTION_DOWN);
        // Closing the output sink makes the app's writes fail, which drops the link; socketOf
        // turning null shows that the app let go of its connection.
        sink.close();
        await("the link to drop", () -> socketOf(main) == null);
        touch(headDown, MotionEvent.ACTION_UP);
        // Back in range (Robolectric keeps one socket for every device: the phone gets a fresh one), the
        // base gets key 0 only.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        await("the link to come back", () -> socketOf(main) != null && socketOf(main).isConnected());
        BluetoothSocket again = socketOf(main);
        StringBuilder keysAgain = new StringBuilder();
        // Collects only from the new socket's sink, so packets sent before the drop are not
        // counted.
        await("three packets", () -> receivedKeys(shadowOf(again).getOutputStreamSink(), keysAgain).length() >= 3);
        // All zeros: the release made while disconnected took effect, and the head-down key is not
        // resent after reconnecting.
        assertTrue(keysAgain.toString(), keysAgain.toString().matches("0+"));

        // Leaving the app stops the threads; the output thread closes the socket as it ends.
        controller.pause();
        // Polled, because the socket is closed by the output thread and not by the main thread.
        await("the socket to close", () -> !again.isConnected());
    }

    @Test
    public void job6_searchListsBasesStoresChoiceAndConnects() throws Exception {
        // Two bonded devices, one named tv, plus an unbonded B that is only reported through
        // discovery.
        BluetoothDevice a = base(MAC_A, "base-i4 A", BluetoothDevice.BOND_BONDED);
        BluetoothDevice tv = base("00:11:22:33:44:0C", "tv", BluetoothDevice.BOND_BONDED);
        BluetoothDevice b = base(MAC_B, "base-i4 B", BluetoothDevice.BOND_NONE);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(a, tv)));
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        main.findViewById(R.id.llSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        touch(main.findViewById(R.id.btnSelectDevice), MotionEvent.ACTION_UP);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothSearchActivityBaseClass.class.getName(), request.intent.getComponent().getClassName());
        // Pausing and stopping MainActivity mirrors it being covered by the search screen, so it
        // can be restarted later.
        mainController.pause().stop();

        BluetoothSearchActivityBaseClass search =
                Robolectric.buildActivity(BluetoothSearchActivityBaseClass.class, request.intent).setup().get();
        // An ACTION_FOUND broadcast is how discovery reports B to the screen's receiver.
        search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, b));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = search.findViewById(R.id.devicefound);
        // Two rows, bonded A first and discovered B second; the bonded tv is not listed.
        assertEquals(2, list.getCount());
        assertEquals("base-i4 A", list.getItemAtPosition(0));
        assertEquals("base-i4 B", list.getItemAtPosition(1));

        // On/off switches Bluetooth off; then reload asks for it, and on/off asks the system.
        search.findViewById(R.id.bt_connect).performClick();
        assertFalse(adapter.isEnabled());
        // Sent with no extras, after the adapter already reports off.
        search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.bt_going_off), latestDialogMessage());
        search.findViewById(R.id.bt_reload).performClick();
        // While Bluetooth is off, reload shows a request to turn it on instead of searching.
        assertEquals(search.getString(R.string.please_activate_bt), latestDialogMessage());
        search.findViewById(R.id.bt_connect).performClick();
        // With the adapter off, on/off starts the system enable request rather than switching the
        // adapter directly.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivity().getAction());
        // Switched on again from the quick settings, the screen still open: the lists start afresh, and
        // discovery finds B again and a new base.
        shadowOf(adapter).setEnabled(true);
        search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // B is reported a second time, alongside a new base called Loft.
        for (BluetoothDevice found : new BluetoothDevice[]{b, base("00:11:22:33:44:0D", "base-i4 Loft", BluetoothDevice.BOND_NONE)}) {
            search.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Still two rows after the lists start afresh, and row 0 is B, as the stored MAC below
        // confirms.
        assertEquals(2, list.getCount());

        // performItemClick needs a row view, so the adapter builds one for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(MAC_B, SPUtils.get(app, "last_connected_mac", ""));
        assertEquals("base-i4 B", SPUtils.get(app, "last_connected_name", ""));
        assertTrue(search.isFinishing());

        // Restart, deliver the result, then resume: Android hands results to an activity before
        // onResume, and this order keeps that.
        mainController.restart();
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        mainController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.remote), ((TextView) main.findViewById(R.id.tvLabel)).getText().toString());
        assertTrue(main.findViewById(R.id.btnHeadDown).isShown());
        await("the connection to base-i4 B", () -> socketOf(main) != null && socketOf(main).isConnected());
        // lastMacAddress inside btCon shows the link went to B, not to any earlier address.
        assertEquals(MAC_B, ReflectionHelpers.getField(ReflectionHelpers.getField(main, "btCon"), "lastMacAddress"));
        assertEquals("base-i4 B", main.getmBtName());
    }
}
