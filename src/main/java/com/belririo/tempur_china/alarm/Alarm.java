/*
 * Holds an alarm as public mutable fields. The no-argument constructor gives an unsaved alarm: id
 * -1, enabled, the current hour and minute, no repeat days and an empty label. The cursor
 * constructor reads one store row by the provider's column names and turns each stored integer 1
 * into true. DaysOfWeek packs the seven repeat flags into one int, which is how the store saves
 * them.
 */
package com.belririo.tempur_china.alarm;

import android.content.Context;
import android.database.Cursor;

import com.belririo.tempur_china.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One alarm of the alarm store.
 */
public class Alarm {
    /**
     * -1 means the alarm has not been inserted yet.
     */
    public int id = -1;
    public boolean enabled = true;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
    public boolean wakeToVibrate;
    public String label = "";

    public Alarm() {
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minutes = now.get(Calendar.MINUTE);
    }

    public Alarm(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.ID));
        // Only the value 1 counts as enabled; any other stored integer reads as false.
        enabled = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.ENABLED)) == 1;
        hour = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.HOUR));
        minutes = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.MINUTES));
        daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow(AlarmProvider.DAYS_OF_WEEK)));
        wakeToVibrate = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.VIBRATE)) == 1;
        label = c.getString(c.getColumnIndexOrThrow(AlarmProvider.MESSAGE));
    }

    /**
     * The repeat days as seven flags, bit 0 Monday to bit 6 Sunday; no day set is a one-time alarm.
     */
    public static final class DaysOfWeek {
        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public void set(int day, boolean set) {
            // Example: starting from 0, set(2, true) gives 4 and set(2, false) then gives 0 again.
            // Only days 0 to 6 are read back by getBooleanArray and toString.
            mDays = set ? mDays | (1 << day) : mDays & ~(1 << day);
        }

        public int getCoded() {
            return mDays;
        }

        public boolean[] getBooleanArray() {
            boolean[] days = new boolean[7];
            for (int i = 0; i < 7; i++) {
                days[i] = (mDays & (1 << i)) != 0;
            }
            return days;
        }

        /**
         * Short day names joined by commas, a word for every day, and nothing for no day.
         */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return "";
            }
            // 0x7f is all seven day bits set, which is shown as one word rather than seven names.
            if (mDays == 0x7f) {
                return context.getString(R.string.every_day);
            }
            // The names come in the default locale and are indexed by Calendar constants, Sunday 1
            // to Saturday 7, with index 0 empty.
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if ((mDays & (1 << i)) != 0) {
                    // Maps Monday-first bit i to the Calendar index: i=0 gives 2 (Monday), i=5
                    // gives 7 (Saturday), and i=6 wraps to 1 (Sunday).
                    text.append(text.length() == 0 ? "" : ", ").append(names[(i + 1) % 7 + 1]);
                }
            }
            return text.toString();
        }
    }
}
