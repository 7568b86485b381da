/*
 * Edits a single Alarm, fetched by the id kept in App. On create, the alarm's fields are copied
 * into the views. On save, the views are copied back into the same object, which is then written
 * to the store. After the write, all alarms are read again in time order and passed to
 * AlarmFragment.setAlarms before MainActivity changes page. A vibrating alarm is neither saved nor
 * sent when MainActivity.autoConnectBT reports no link.
 */
package com.belririo.tempur_china.activity.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.alarm.Alarm;
import com.belririo.tempur_china.alarm.Alarms;
import com.belririo.tempur_china.util.CustomToast;

/**
 * The alarm editor: a new alarm when the current alarm id is -1, otherwise the stored one. Saving
 * stores it enabled, pushes the alarm frames and goes back to the alarm list.
 */
public class AlarmSettingsFragment extends Fragment {
    /**
     * The order is Monday to Sunday, so checkbox i stands for DaysOfWeek bit i, where bit 0 is
     * Monday and bit 6 is Sunday.
     */
    private static final int[] DAY_IDS = {R.id.cbMonday, R.id.cbTuesday, R.id.cbWednesday, R.id.cbThursday,
            R.id.cbFriday, R.id.cbSaturday, R.id.cbSunday};
    private TimePicker timePicker;
    /**
     * Filled in onCreateView at the same index as DAY_IDS.
     */
    private final CheckBox[] days = new CheckBox[7];
    private CheckBox cbVibrate;
    private EditText editLabel;
    private Alarm alarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_settings, container, false);
        timePicker = view.findViewById(R.id.timePicker);
        cbVibrate = view.findViewById(R.id.cbVibrate);
        editLabel = view.findViewById(R.id.editLabel);
        Button btnSave = view.findViewById(R.id.btnSave);

        final App globalVariables = (App) getActivity().getApplication();
        int alarmId = globalVariables.getCurAlarmId();
        alarm = alarmId == -1 ? new Alarm() : Alarms.getAlarm(getActivity().getContentResolver(), alarmId);
        // The 24-hour view makes the picker's hour, 0 to 23, the same value that is stored in
        // Alarm.hour.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(alarm.hour);
        timePicker.setCurrentMinute(alarm.minutes);
        // Flags come back in bit order, so repeat[0] is Monday and repeat[6] is Sunday.
        boolean[] repeat = alarm.daysOfWeek.getBooleanArray();
        for (int i = 0; i < 7; i++) {
            days[i] = view.findViewById(DAY_IDS[i]);
            days[i].setChecked(repeat[i]);
        }
        cbVibrate.setChecked(alarm.wakeToVibrate);
        editLabel.setText(alarm.label);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                alarm.hour = timePicker.getCurrentHour();
                alarm.minutes = timePicker.getCurrentMinute();
                for (int i = 0; i < 7; i++) {
                    alarm.daysOfWeek.set(i, days[i].isChecked());
                }
                alarm.wakeToVibrate = cbVibrate.isChecked();
                alarm.label = editLabel.getText().toString();
                alarm.enabled = true;
                // A vibrating alarm runs on the base, so it needs a connection, as in the list.
                if (alarm.wakeToVibrate && !MainActivity.autoConnectBT(mainActivity, globalVariables)) {
                    CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
                    return;
                }
                // A new alarm keeps id -1 until it is inserted. Storing the returned row id here
                // means a second save of the same alarm updates it instead of adding a copy.
                if (alarm.id == -1) {
                    alarm.id = Alarms.addAlarm(mainActivity, alarm);
                } else {
                    Alarms.updateAlarm(mainActivity, alarm);
                }
                Cursor cursor = Alarms.getAlarmsCursor(mainActivity.getContentResolver());
                // The last argument is 1 when any repeat day is set and 2 otherwise. For example,
                // Monday only gives coded 1, so 1 is passed, and no days gives 0, so 2 is passed.
                AlarmFragment.setAlarms(cursor, mainActivity, alarm.daysOfWeek.getCoded() > 0 ? 1 : 2);
                // The cursor is closed as soon as setAlarms returns, so setAlarms must not keep
                // it.
                cursor.close();
                mainActivity.changePage(3);
            }
        });
        return view;
    }
}
