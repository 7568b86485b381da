/*
 * Shows the weekday, the date and a ticking clock above the stored alarms, and pushes the alarms
 * to a connected device as two 16-byte frames, one for repeating alarms and one for one-time
 * alarms. setAlarms builds both frames from a cursor over all alarms and sends them through
 * MainActivity. It runs on resume and after a vibrate row toggle, a delete or an enable. Adding an
 * alarm works only after setSilentAlarm has run, which needs the WRITE_SETTINGS permission,
 * checked at view creation and again on an event of type 3. Editing and adding pass a row id, or
 * -1, to App and switch MainActivity to page 5.
 */
package com.belririo.tempur_china.activity.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.alarm.Alarm;
import com.belririo.tempur_china.alarm.Alarms;
import com.belririo.tempur_china.alarm.DigitalClock;
import com.belririo.tempur_china.model.MessageEvent;
import com.belririo.tempur_china.util.CommonUtils;
import com.belririo.tempur_china.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlarmFragment extends BaseFragment {

    private TextView labelWeek;
    private TextView labelDate;
    private TextView labelTime;

    private ImageButton btnAddAlarm;
    private ListView alarmListView;

    /**
     * Clock-ticking task. It is created in onActivityCreated, started in onResume and removed in
     * onStop.
     */
    Runnable runnable;
    Handler handler = new Handler();

    private Cursor mCursor;
    private MainActivity mainActivity;
    private LayoutInflater mFactory;

    /**
     * Gates the add button; only setSilentAlarm sets it to true.
     */
    private boolean canDoNext = false;

    public static final String TAG = "AlarmFragment";
    App globalVariables;
    /**
     * Counts of repeating and one-time rows from the last setAlarms pass, disabled rows included.
     * They are static, so every instance shares them.
     */
    public static int normalAlarmQty = 0;
    public static int delayAlarmQty = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm, container, false);

        labelWeek = (TextView) view.findViewById(R.id.labelWeek);
        labelDate = (TextView) view.findViewById(R.id.labelDate);
        labelTime = (TextView) view.findViewById(R.id.labelTime);

        btnAddAlarm = (ImageButton) view.findViewById(R.id.btnAddAlarm);
        alarmListView = (ListView) view.findViewById(R.id.alarmListView);

        // App carries the alarm id and the view selection that are handed over with page 5.
        globalVariables = ((App) getActivity().getApplication());
        mFactory = LayoutInflater.from(getActivity());

        updateLayout();

        // Before API 23 WRITE_SETTINGS needs no runtime grant, so setSilentAlarm runs directly.
        // From API 23 on, Settings.System.canWrite decides whether to ask through XXPermissions
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isWrite = Settings.System.canWrite(getContext());
            if (!isWrite){
                XXPermissions.with(this)
                        .permission(Manifest.permission.WRITE_SETTINGS)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                // all is false when only part of the request was granted. In that
                                // case setSilentAlarm is not run and canDoNext stays false, so the
                                // add button keeps showing the toast.
                                if (all)
                                    setSilentAlarm();
                                else
                                    CommonUtils.showToastTipsCenter(getActivity(), "请手动打开系统设置权限");
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                CommonUtils.showToastTipsCenter(getActivity(), "请手动设置修改系统权限");
                            }
                        });
            } else {
                setSilentAlarm();
            }
        } else {
            setSilentAlarm();
        }

        return view;
    }

    /**
     * 设置静音闹钟
     */
    public void setSilentAlarm() {
        // Set before the write, so the add button unlocks even if the settings write below throws.
        canDoNext = true;

        try {
            int affectedStreams = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);

            // Clears the alarm stream's bit in the mask of streams that the ringer mode silences,
            // so silent mode leaves the alarm stream alone. With STREAM_ALARM being 4, a stored 54
            // (bits 1, 2, 4 and 5) becomes 38.
            affectedStreams = affectedStreams & ~(1 << AudioManager.STREAM_ALARM);

            Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, affectedStreams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLayout() {
        // The cursor is moved to its first row and handed to the adapter, which keeps it until
        // onDestroyView swaps it out.
        mCursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
        mCursor.moveToFirst();
        AlarmTimeAdapter adapter = new AlarmTimeAdapter(getActivity(), mCursor);
        alarmListView.setAdapter(adapter);
        alarmListView.setVerticalScrollBarEnabled(true);
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // For a CursorAdapter the id is the row's _id column.
                globalVariables.setCurAlarmId((int) id);
                mainActivity.changePage(5);
                globalVariables.setViewSelection("alarmsettings");
            }
        });
        // Registers the list for long-press menus, which are handled by onCreateContextMenu and
        // onContextItemSelected below.
        alarmListView.setOnCreateContextMenuListener(this);
    }

    /**
     * Binds each alarm row: the on/off indicator, a clock showing the alarm time, the repeat-day
     * label and a vibrate marker.
     */
    private class AlarmTimeAdapter extends CursorAdapter {

        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View ret = mFactory.inflate(R.layout.alarm_time, parent, false);

            DigitalClock digitalClock = (DigitalClock) ret
                    .findViewById(R.id.digitalClock);
            // Rows show a fixed alarm time, which bindView feeds in through updateTime.
            digitalClock.setLive(false);

            return ret;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The Alarm is built from the cursor's current row. The listeners below capture this
            // instance, so a click acts on the values as they were when the row was bound.
            final Alarm alarm = new Alarm(cursor);
            View indicator = view.findViewById(R.id.indicator);

            // Set the data for the various zones
            final ImageView barOnOff = (ImageView) indicator
                    .findViewById(R.id.bar_onoff);
            barOnOff.setImageResource(alarm.enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
            final CheckBox clockOnOff = (CheckBox) indicator.findViewById(R.id.clock_onoff);
            clockOnOff.setChecked(alarm.enabled);

            indicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Vibrating alarms change the device's frames, so the toggle is refused unless
                    // autoConnectBT reports a link. The frame sent depends on whether the alarm
                    // repeats: coded days of 0 means a one-time alarm. Other alarms only change
                    // the stored enabled flag.
                    if (alarm.wakeToVibrate) {
                        // 如果是震动闹钟，就要确保蓝牙是连接上的
                        if (!MainActivity.autoConnectBT(mainActivity, globalVariables)) {
                            CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
                            return;
                        }
                        // The checkbox holds the on/off state, so toggling it first lets isChecked
                        // supply the new value to updateIndicatorAndAlarm.
                        clockOnOff.toggle();
                        updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff, alarm);
                        // A separate cursor, closed right after, so the adapter's cursor keeps its
                        // position.
                        Cursor alarmsCursor = Alarms.getAlarmsCursor(getActivity()
                                .getContentResolver());
                        if (alarm.daysOfWeek.getCoded() == 0)
                            setAlarms(alarmsCursor, mainActivity, 2);// once alarm
                        else
                            setAlarms(alarmsCursor, mainActivity, 1);
                        alarmsCursor.close();
                    } else {
                        clockOnOff.toggle();
                        updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff, alarm);
                    }
                }
            });

            DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);

            // Only hour and minute are set; the rest of the calendar keeps the current date and
            // time.
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, alarm.hour);
            c.set(Calendar.MINUTE, alarm.minutes);

            digitalClock.updateTime(c);
            digitalClock.setTypeface(Typeface.DEFAULT);

            TextView label = (TextView) digitalClock
                    .findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr = alarm.daysOfWeek.toString(getActivity(), false);
            // An alarm with no repeat days yields an empty string, and the label is hidden.
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                label.setText(daysOfWeekStr);
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }

            ImageView imgMas = (ImageView) view.findViewById(R.id.imgMas);
            // Marks the rows whose alarms vibrate, which are the ones gated on Bluetooth.
            if (alarm.wakeToVibrate) {
                imgMas.setVisibility(View.VISIBLE);
            } else {
                imgMas.setVisibility(View.GONE);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // Context menu ids come from the adapter, so this is the row's _id. A value of -1 falls
        // through to the default handling.
        final int id = (int) info.id;
        final Alarm alarm = Alarms.getAlarm(getActivity()
                .getContentResolver(), id);
        if (id == -1)
            return super.onContextItemSelected(item);
        // Same Bluetooth gate as the row indicator. Returning true consumes the menu choice
        // without doing anything else.
        if (alarm.wakeToVibrate) {
            // 如果是震动闹钟，就要确保蓝牙是连接上的
            if (!MainActivity.autoConnectBT(mainActivity, globalVariables)) {
                CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
                return true;
            }
        }
        switch (item.getItemId()) {
            case R.id.delete_alarm: {
                // Deletion waits for the OK button. The frame resent afterward is chosen from the
                // deleted alarm's own days: the repeat frame when any day is set, the once frame
                // otherwise.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_alarm))
                        .setMessage(getString(R.string.delete_alarm_confirm))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The row is deleted before the new cursor is opened, so
                                        // the rebuilt frames leave it out.
                                        Alarms.deleteAlarm(getActivity(), id);
                                        mCursor = Alarms
                                                .getAlarmsCursor(getActivity()
                                                        .getContentResolver());
                                        if (alarm.daysOfWeek.getCoded() > 0)
                                            setAlarms(mCursor, mainActivity, 1);
                                        else
                                            setAlarms(mCursor, mainActivity, 2);
                                        mCursor.close();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
            case R.id.enable_alarm: {
                // The row is reread from the adapter's cursor at the long-pressed position, and
                // its stored enabled flag is flipped before the frames are rebuilt.
                final Cursor c = (Cursor) alarmListView.getAdapter().getItem(
                        info.position);
                final Alarm alarm1 = new Alarm(c);
                Alarms.enableAlarm(getActivity(), alarm1.id, !alarm1.enabled);
                mCursor = Alarms.getAlarmsCursor(getActivity()
                        .getContentResolver());
                if (alarm.daysOfWeek.getCoded() > 0)
                    setAlarms(mCursor, mainActivity, 1);
                else
                    setAlarms(mCursor, mainActivity, 2);
                mCursor.close();
                return true;
            }
            case R.id.edit_alarm: {
                // Same hand-off as a plain row tap.
                globalVariables.setCurAlarmId(id);
                mainActivity.changePage(5);
                globalVariables.setViewSelection("alarmsettings");
                return true;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Cursor c = (Cursor) alarmListView.getAdapter().getItem(info.position);
        final Alarm alarm = new Alarm(c);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
        calendar.set(Calendar.MINUTE, alarm.minutes);
        final String timeStr = Alarms.formatTime(getActivity(), calendar);
        // Header view showing the alarm time, formatted by Alarms.formatTime, and the alarm's
        // label.
        View v = mFactory.inflate(R.layout.context_menu_header, null);
        TextView label = (TextView) v.findViewById(R.id.header_time);
        label.setText(timeStr);
        label = (TextView) v.findViewById(R.id.header_label);
        label.setText(alarm.label);
        menu.setHeaderView(v);
        // The enable item doubles as disable. Its title is swapped when the alarm is already on,
        // and onContextItemSelected flips whatever the current state is.
        if (alarm.enabled)
            menu.findItem(R.id.enable_alarm)
                    .setTitle(R.string.disable_alarm);

    }

    /**
     * Keeps the indicator image and the stored enabled flag in step; nothing is sent to the device
     * here.
     */
    private void updateIndicatorAndAlarm(boolean enabled, ImageView bar, Alarm alarm) {
        bar.setImageResource(enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
        Alarms.enableAlarm(getActivity(), alarm.id, enabled);
    }

    public void onResume() {
        super.onResume();
        final Date now = new Date();
        // Date.getDay gives 0 for Sunday through 6 for Saturday, which switchWeek turns into an
        // English name.
        int week = now.getDay();
        labelWeek.setText(switchWeek(week));
        // "MMM d" yields an abbreviated month and an unpadded day, with the month text in the
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
        labelDate.setText(dateFormat.format(now));
        // Starts the clock at once. runnable exists by now because onActivityCreated runs before
        // onResume.
        handler.postDelayed(runnable, 0);

        // Sends both frames on a worker thread, so the 500 ms sleep stays off the UI thread. Its
        // cursor is its own, so the menu handlers' mCursor is never replaced or closed under them.
        new Thread(new Runnable() {
            public void run() {

                Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
                setAlarms(cursor, mainActivity, 0);
                cursor.close();
            }
        }).start();

    }

    public void onStop() {
        super.onStop();
        // Stops the one-second reschedule loop while the fragment is stopped.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor goes with its view; the next view opens its own in updateLayout.
        ((CursorAdapter) alarmListView.getAdapter()).changeCursor(null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ButtonListener returns true, so it consumes every touch on the add button, and only the
        // release acts.
        ButtonListener myListener = new ButtonListener();
        btnAddAlarm.setOnTouchListener(myListener);

        mainActivity = (MainActivity) getActivity();

        // "hh:mma" is a 12-hour time with an AM/PM marker, for example 06:15PM.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mma");
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Date now = new Date();
                    labelTime.setText(timeFormat.format(now));
                    // Reposts itself every second until onStop removes it.
                    handler.postDelayed(this, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    class ButtonListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {

            if (v.getId() == R.id.btnAddAlarm) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // need to decide if not we could do next step
                    if (canDoNext) {
                        // canDoNext becomes true only once setSilentAlarm has run. This passes -1
                        // where the edit paths pass a row id.
                        globalVariables.setCurAlarmId(-1);
                        mainActivity.changePage(5);
                        globalVariables.setViewSelection("alarmsettings");
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            CommonUtils.showToastTipsCenter(getActivity(), "请手动设置修改系统权限");
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * alarmtype picks what is sent: 0 sends both frames, 1 the repeat frame and 2 the once frame.
     * Any other value builds both frames but sends nothing. Each send is followed by a 500 ms
     * sleep, so a caller on the UI thread blocks that long. The cursor must sit before its first
     * row, since rows are read with moveToNext. Any exception other than the interrupt is
     * swallowed.
     */
    public static void setAlarms(Cursor mCursor, MainActivity mainActivity,
                                 int alarmtype) {

        try {
            byte once_alarm_info[] = { (byte) 0xED, (byte) 0x80, (byte) 0x02,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00 };
            byte alarm_info[] = { (byte) 0xED, (byte) 0x80, (byte) 0x03,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                    (byte) 0x00 };
            // Payload starts at byte 3 in both frames and byte 15 holds the checksum, so bytes 3
            // to 14 fit three enabled alarms of four bytes each. A fourth enabled alarm of either
            // kind overruns the array; the outer catch absorbs the exception and nothing is sent.
            int count = 3;
            int once_count = 3;
            normalAlarmQty = 0;
            delayAlarmQty = 0;
            while (mCursor.moveToNext()) {
                final Alarm alarm = new Alarm(mCursor);

                // If the alarm is not set for any days, we need to consider it
                // as one time alarm
                if (alarm.daysOfWeek.getCoded() > 0) {
                    // Disabled repeat alarms take no slot but are still counted in normalAlarmQty.
                    if (alarm.enabled) {
                        alarm_info[count++] = (byte) alarm.hour;
                        alarm_info[count++] = (byte) alarm.minutes;
                        boolean dayofweek[] = alarm.daysOfWeek
                                .getBooleanArray();

                        // day bitmask: leading 1, days 5..0, then day 6
                        StringBuilder sb = new StringBuilder();
                        sb.append("1");

                        for (int i = 5; i >= 0; i--) {
                            if (dayofweek[i])
                                sb.append("1");
                            else
                                sb.append("0");
                        }

                        if (dayofweek[6])
                            sb.append("1");
                        else
                            sb.append("0");

                        // With only dayofweek[0] and dayofweek[6] set, the string is "10000011",
                        // which parses to 131 and is stored as the byte -125.
                        alarm_info[count++] = (byte) Integer.parseInt(sb.toString(), 2);

                        // Vibrating
                        if (alarm.wakeToVibrate)
                            alarm_info[count++] = (byte) 3;
                        else
                            alarm_info[count++] = (byte) 0;

                    }
                    normalAlarmQty++;
                } else {
                    // One-time alarms send a countdown to the alarm rather than a clock time.
                    if (alarm.enabled) {

                        // time left until the alarm, as hours, minutes and seconds
                        long hour = 0, minute = 0, second = 0;

                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            // Builds today's date with the alarm's hour and minute as text and
                            // parses it back; unpadded fields such as a minute of 5 still parse
                            // with this pattern.
                            Date date2 = format.parse(c.get(Calendar.YEAR) + "-"
                                    + (c.get(Calendar.MONTH)+1) + "-"
                                    + c.get(Calendar.DAY_OF_MONTH) + " "
                                    + alarm.hour + ":" + alarm.minutes
                                    + ":" + "00");

                            Date date = new Date();
                            long diff = date2.getTime() - date.getTime();
                            if (diff < 0)
                                diff += 24 * 60 * 60 * 1000;

                            // Worked example: an alarm at 07:30 with the time now 06:15:20 gives
                            // diff 4,480,000 ms. That yields hour 1, minute 74 - 60 = 14, second
                            // 4480 - 840 - 3600 = 40. A time already past today counts to that
                            // time tomorrow.
                            hour = diff / (60 * 60 * 1000);

                            minute = diff / (60 * 1000) - 60 * hour;

                            second = diff / 1000 - 60 * minute - 60 * 60
                                    * hour;

                            once_alarm_info[once_count++] = (byte) hour;

                            once_alarm_info[once_count++] = (byte) minute;

                            once_alarm_info[once_count++] = (byte) second;
                            if (alarm.wakeToVibrate)
                                once_alarm_info[once_count++] = (byte) 3;
                            else
                                once_alarm_info[once_count++] = (byte) 0;
                        } catch (ParseException e) {
                            // When parsing fails, this alarm's bytes are skipped but the alarm is
                            // still counted.
                            e.printStackTrace();
                        }
                    }
                    delayAlarmQty++;
                }
            }

            // The checksum from MainActivity.calcChecksum is written into byte 15 only after all
            // slots are filled.
            alarm_info[15] = (byte) mainActivity.calcChecksum(alarm_info);
            once_alarm_info[15] = (byte) mainActivity
                    .calcChecksum(once_alarm_info);

            try {
                switch (alarmtype) {
                    case 0:// both alarm kinds
                        mainActivity.sendMessage(alarm_info);
                        Thread.sleep(500);
                        mainActivity.sendMessage(once_alarm_info);
                        break;
                    case 1:// repeat alarm
                        mainActivity.sendMessage(alarm_info);
                        Thread.sleep(500);
                        break;
                    case 2:// once alarm
                        mainActivity.sendMessage(once_alarm_info);
                        Thread.sleep(500);
                        break;
                }
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps Date.getDay values 0 to 6 to English weekday names; any other value gives an empty
     * string.
     */
    public String switchWeek(int week) {
        String wDay = "";
        switch (week) {
            case 1:
                wDay = "Monday";
                break;
            case 2:
                wDay = "Tuesday";
                break;
            case 3:
                wDay = "Wednesday";
                break;
            case 4:
                wDay = "Thursday";
                break;
            case 5:
                wDay = "Friday";
                break;
            case 6:
                wDay = "Saturday";
                break;

            case 0:
                wDay = "Sunday";
                break;
        }
        return wDay;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestData(MessageEvent ev) {
        // Only event type 3 is handled here; it rechecks the settings permission.
        if (3 == ev.getEventType()) {
            canWriteSetting();
        }
    }

    /**
     * Same decision as in onCreateView, but without a request. Without the grant only a toast is
     * shown, and canDoNext keeps its current value.
     */
    private void canWriteSetting() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isWrite = Settings.System.canWrite(getContext());
                if (!isWrite){
                    CommonUtils.showToastTipsCenter(getActivity(), "请手动设置修改系统权限");
                } else {
                    setSilentAlarm();
                }
            } else {
                setSilentAlarm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
