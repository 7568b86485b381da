/*
 * Drives MainActivity's Alarm page under Robolectric against a shadowed GATT base whose
 * characteristic writes are recorded in `frames`. Alarms are seeded straight into the Alarms
 * store, and the tests check list rows, toggles, deletion, the editor, and the frames sent to the
 * base. Each test calls startConnected first, because that sets `main`, `base` and the recording
 * callback. Before an action the tests note how many frames have been sent, then wait for an exact
 * new count, so a missing or extra frame fails the test.
 */
package com.belririo.tempur_china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.*;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.activity.fragment.AlarmFragment;
import com.belririo.tempur_china.alarm.Alarm;
import com.belririo.tempur_china.alarm.Alarms;
import com.belririo.tempur_china.service.BluetoothLeService;
import com.belririo.tempur_china.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 8 and 9 over BLE (ShadowBluetoothGatt is the base), and the frames and store they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * This is the Settings.System key whose bits the first test seeds and then checks after write
     * access is granted.
     */
    private static final String SILENT = "mode_ringer_streams_affected";
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /** Frames written to the base, in order (also from the list page's worker thread). */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private ShadowBluetoothGatt base;
    private MainActivity main;

    /**
     * Expands a 16-bit Bluetooth short UUID into the full base UUID, so "ffe4" becomes
     * 0000ffe4-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    private static void idle() {
        // This runs every task queued on the main looper, so posted UI work and Bluetooth
        // callbacks complete before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity with a saved BLE base that connects and offers ffe4 (notify) and ffe9 (write). */
    private void startConnected() {
        // These preferences and the system flags must be set before the activity is built, because
        // MainActivity reads them during setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SPUtils.put(app, "showprotocol", false);
        SPUtils.put(app, "permission_time", System.currentTimeMillis());
        SPUtils.put(app, "last_connected_address", ADDRESS);
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // The bind intent is mapped to the real service's binder, so MainActivity's bindService
        // reaches this BluetoothLeService instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The GATT object exists only once the app has started connecting to the saved address, so
        // this comes after setup and idle.
        base = shadowOf(service.getmBluetoothGatt());
        BluetoothGattService bed = new BluetoothGattService(uuid("ffe5"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        bed.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        bed.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe9"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        base.addDiscoverableService(bed);
        final BluetoothGattCallback appSide = base.getGattCallback();
        // This wraps the app's own callback: connection and discovery events are passed through,
        // but writes are only recorded and are not forwarded to the app.
        base.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
                appSide.onConnectionStateChange(gatt, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appSide.onServicesDiscovered(gatt, status);
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // The bytes are copied, so later changes to the characteristic's array cannot
                // alter a frame already recorded.
                frames.add(c.getValue().clone());
            }
        });
        // Reporting the connection starts service discovery through the wrapper, and the app then
        // finds ffe4 and ffe9.
        base.notifyConnection(ADDRESS);
        idle();
    }

    /** Opens the Alarm page from the drawer and waits for the two frames its resume sends. */
    private ListView openAlarms() throws InterruptedException {
        // The count before the click is what the exact wait below compares against.
        int sent = frames.size();
        main.findViewById(R.id.llAlarm).performClick();
        idle();
        awaitFrames(sent + 2);
        return main.findViewById(R.id.alarmListView);
    }

    /** Waits, bounded, until the base has received n frames in all. */
    private void awaitFrames(int n) throws InterruptedException {
        // The loop polls at most 100 times 50 ms, about five seconds. The extra 100 ms lets any
        // surplus frame arrive, so the exact assertEquals also catches too many frames.
        for (int i = 0; i < 100 && frames.size() < n; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertEquals(n, frames.size());
    }

    private void tapAdd() {
        // The add button is driven by a raw ACTION_UP touch rather than performClick.
        main.findViewById(R.id.btnAddAlarm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** In the editor: sets the time, ticks the day boxes and vibrate, saves; the list reopens. */
    private ListView save(int hour, int minute, boolean vibrate, int... dayBoxes) throws InterruptedException {
        TimePicker picker = main.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        for (int box : dayBoxes) {
            ((CheckBox) main.findViewById(box)).setChecked(true);
        }
        ((CheckBox) main.findViewById(R.id.cbVibrate)).setChecked(vibrate);
        int sent = frames.size();
        main.findViewById(R.id.btnSave).performClick();
        idle();
        // A save is expected to produce exactly three new frames.
        awaitFrames(sent + 3);
        return main.findViewById(R.id.alarmListView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String hex(byte[] frame) {
        return MainActivity.byteArrayToHexStr(frame);
    }

    /**
     * `days` is a bit mask in which 0 means a one-time alarm; the test's own labels call 1 << 1
     * Tuesday and 1 << 6 Sunday. Returns the id that Alarms.addAlarm gives the new alarm.
     */
    private int store(int hour, int minute, int days, boolean vibrate, boolean enabled) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minute;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.wakeToVibrate = vibrate;
        alarm.enabled = enabled;
        return Alarms.addAlarm(app, alarm);
    }

    private void writeSettings(int mode) {
        // This sets the WRITE_SETTINGS app-op for this app's uid and package, which decides
        // whether the app may write system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void alarmListShowsTogglesAndDeletesAlarms() throws Exception {
        // The value is seeded before start, so the change made after the grant can be checked
        // exactly.
        Settings.System.putInt(resolver, SILENT, 182);
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Alarms are stored before the activity starts, so the first resume of the page already
        // lists them.
        int tuesday = store(6, 45, 1 << 1, true, true);
        int once = store(21, 0, 0, false, true);
        startConnected();
        int sent = frames.size();
        ListView list = openAlarms();
        // Only the first 14 hex digits, seven bytes, of the first frame are compared.
        assertEquals("ED8003062D8403", hex(frames.get(sent)).substring(0, 14));
        View page = main.findViewById(R.id.llFragment);
        // The weekday label is checked in US English, while the date label uses the default
        // locale.
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date()), text(page, R.id.labelWeek));
        assertEquals(new SimpleDateFormat("MMM d").format(new Date()), text(page, R.id.labelDate));
        assertTrue(text(page, R.id.labelTime).matches("\\d\\d:\\d\\d[AP]M"));
        // Row 0 is the 06:45 alarm, ahead of the 21:00 one.
        assertEquals("06:45", text(list.getChildAt(0), R.id.timeDisplay));

        // Writing settings is not allowed yet: the system screen is asked for and add does nothing.
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        // The system write-settings screen was requested when the page opened, because the app-op
        // above is MODE_ERRORED.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        tapAdd();
        // Without the permission the tap leaves the selection on "alarm", so the editor does not
        // open.
        assertEquals("alarm", app.getViewSelection());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Permission is granted first and the result delivered afterwards, so the activity sees
        // the new mode when it handles the result.
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, null);
        idle();
        // Bit 4 (value 16) is cleared: 182 is binary 10110110, and 182 minus 16 gives 166.
        assertEquals(182 & ~(1 << 4), Settings.System.getInt(resolver, SILENT));

        // A plain alarm toggles in the store only.
        sent = frames.size();
        // Row 1 is the one-time 21:00 alarm without vibrate; toggling it sends no frame.
        list.getChildAt(1).findViewById(R.id.indicator).performClick();
        idle();
        assertFalse(Alarms.getAlarm(resolver, once).enabled);
        ImageView bar = list.getChildAt(1).findViewById(R.id.bar_onoff);
        assertEquals(R.drawable.ic_indicator_off, shadowOf(bar.getDrawable()).getCreatedFromResId());
        assertEquals(sent, frames.size());

        // A vibrating alarm needs the base: while it is away nothing changes.
        base.notifyDisconnection(ADDRESS);
        idle();
        list.getChildAt(0).findViewById(R.id.indicator).performClick();
        // A vibrating alarm is refused while disconnected: a toast is shown and the stored enabled
        // flag is unchanged.
        assertEquals("bluetooth disconnect", ShadowToast.getTextOfLatestToast());
        assertTrue(Alarms.getAlarm(resolver, tuesday).enabled);
        idle(); // the app reconnects
        sent = frames.size();
        list.getChildAt(0).findViewById(R.id.indicator).performClick();
        idle();
        assertFalse(Alarms.getAlarm(resolver, tuesday).enabled);
        // The whole frame is compared after the only vibrating alarm is switched off.
        assertEquals("ED80030000000000000000000000008F", hex(frames.get(sent)));

        // Long press, delete, confirm: the alarm is gone and the frames go out again.
        list.getChildAt(0).showContextMenu();
        idle();
        // Item 0 of the context menu opens the confirmation dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Delete alarm
        idle();
        sent = frames.size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Alarms.getAlarm(resolver, tuesday));
        assertEquals(1, list.getCount());
        // Confirming the delete sends exactly one frame.
        assertEquals(sent + 1, frames.size());

        tapAdd();
        // Now that writing is allowed, the add touch opens the editor.
        assertEquals("alarmsettings", app.getViewSelection());
    }

    @Test
    public void editorAddsAndEditsAlarms() throws Exception {
        startConnected();
        openAlarms();
        tapAdd();
        ((EditText) main.findViewById(R.id.editLabel)).setText("Work");
        int sent = frames.size();
        // The new alarm is 07:30 with vibrate on and the Monday and Friday boxes ticked.
        ListView list = save(7, 30, true, R.id.cbMonday, R.id.cbFriday);
        assertEquals("ED8003071EA2030000000000000000C5", hex(frames.get(sent)));
        View row = list.getChildAt(0);
        assertEquals("07:30", text(row, R.id.timeDisplay));
        assertEquals("Mon, Fri", text(row, R.id.daysOfWeek));
        // imgMas is shown only for a vibrating alarm; the second save below shows it GONE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgMas).getVisibility());
        // The row's item id is the alarm's store id, which is used to read it back and to edit it.
        int id = (int) list.getItemIdAtPosition(0);
        assertEquals("Work", Alarms.getAlarm(resolver, id).label);

        tapAdd();
        // With no day boxes ticked the alarm is one-time, and its days text is hidden.
        list = save(21, 15, false);
        row = list.getChildAt(1);
        assertEquals("21:15", text(row, R.id.timeDisplay));
        assertEquals(View.GONE, row.findViewById(R.id.daysOfWeek).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imgMas).getVisibility());

        // Tapping a row edits that alarm.
        list.performItemClick(list.getChildAt(0), 0, id);
        idle();
        // Friday is still ticked, which shows the editor loaded the stored days.
        assertTrue(((CheckBox) main.findViewById(R.id.cbFriday)).isChecked());
        list = save(8, 5, true);
        // The list still has two rows, so saving replaced the edited alarm instead of adding one.
        assertEquals(2, list.getCount());
        assertEquals("08:05", text(list.getChildAt(0), R.id.timeDisplay));
    }

    /** Seconds from now to the next h:m. */
    private static long untilNext(int hour, int minute) {
        // Example: at 10:00:30 with a target of 10:00, the difference is -30 seconds, and (-30 +
        // 86400) % 86400 gives 86370, the time until tomorrow. Adding a day before the modulo
        // keeps the result non-negative.
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis() / 1000;
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        return (next.getTimeInMillis() / 1000 - now + 24 * 3600) % (24 * 3600);
    }

    @Test
    public void framesCarryDayMasksAndCountdowns() throws Exception {
        startConnected();
        store(5, 0, 1, true, false);         // disabled: no entry
        store(6, 0, 1 << 6, true, true);     // Sunday
        store(6, 10, 1 << 5, false, true);   // Saturday
        store(6, 20, 0x7f, false, true);     // every day
        // The alarm set one minute in the past is almost a full day away. At 10:00:30, 09:59 gives
        // 86400 - 90 = 86310 seconds.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        int pastHour = past.get(Calendar.HOUR_OF_DAY);
        int pastMinute = past.get(Calendar.MINUTE);
        store(12, 30, 0, true, true);
        store(pastHour, pastMinute, 0, false, true);
        store(13, 0, 0, true, false);
        int sent = frames.size();
        // setAlarms is called directly with a fresh cursor, without going through the page.
        AlarmFragment.setAlarms(Alarms.getAlarmsCursor(resolver), main, 0);
        assertEquals("ED8003060081030 60AC00006 14FF001C".replace(" ", ""), hex(frames.get(sent)));
        // The second frame carries the countdowns of the enabled one-time alarms; its last byte,
        // index 15, is checked against calcChecksum.
        byte[] once = frames.get(sent + 1);
        assertEquals((byte) main.calcChecksum(once), once[15]);
        // i takes the values 3 and 7: each slot has hours, minutes and seconds at i, i+1 and i+2.
        // The byte at i+3 equal to 3 selects the 12:30 expectation.
        for (int i = 3; i <= 7; i += 4) {
            long expected = once[i + 3] == 3 ? untilNext(12, 30) : untilNext(pastHour, pastMinute);
            // A two-second tolerance covers the time between building the frame and this check.
            assertEquals(expected, once[i] * 3600 + once[i + 1] * 60 + once[i + 2], 2);
        }
        assertEquals(0, once[11]);

        // A fourth enabled repeat alarm does not fit: nothing is sent.
        store(7, 0, 1, false, true);
        AlarmFragment.setAlarms(Alarms.getAlarmsCursor(resolver), main, 0);
        // The count still equals the two frames of the previous call.
        assertEquals(sent + 2, frames.size());
    }
}
