/*
 * Maps Alarm objects to the provider's columns and URIs as static calls. Calls on a single alarm
 * add its id to CONTENT_URI, so the provider narrows the work to that row. Inserts and updates
 * share one column mapping that leaves _id out.
 */
package com.belririo.tempur_china.alarm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Reads and writes alarms through the alarm store's provider.
 */
public class Alarms {

    /**
     * All alarms with their _id, in time order.
     */
    public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
        // Sorted by hour and then minutes, so 7:30 comes before 21:05. The caller must close the
        // cursor.
        return contentResolver.query(AlarmProvider.CONTENT_URI, null, null, null,
                AlarmProvider.HOUR + ", " + AlarmProvider.MINUTES);
    }

    /**
     * The alarm with that id, or null when there is none.
     */
    public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId),
                null, null, null, null);
        try {
            // The Alarm copies its fields out of the row before the finally block closes the
            // cursor.
            return cursor.moveToFirst() ? new Alarm(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static int addAlarm(Context context, Alarm alarm) {
        // parseId reads the row id from the last segment of the uri that the provider returns.
        return (int) ContentUris.parseId(context.getContentResolver().insert(AlarmProvider.CONTENT_URI, values(alarm)));
    }

    public static void updateAlarm(Context context, Alarm alarm) {
        context.getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarm.id),
                values(alarm), null, null);
    }

    public static void deleteAlarm(Context context, int alarmId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, alarmId), null, null);
    }

    /**
     * Only the enabled column is written, so the other stored fields stay as they were.
     */
    public static void enableAlarm(Context context, int id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(AlarmProvider.ENABLED, enabled ? 1 : 0);
        context.getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id), values, null, null);
    }

    /**
     * The time as the device shows it, on a 12- or 24-hour clock.
     */
    public static String formatTime(Context context, Calendar c) {
        // On a 12-hour device this gives text such as "7:05 PM".
        return DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa", c).toString();
    }

    /**
     * _id is left out, so an insert lets SQLite assign it and an update never changes it.
     */
    private static ContentValues values(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(AlarmProvider.HOUR, alarm.hour);
        values.put(AlarmProvider.MINUTES, alarm.minutes);
        values.put(AlarmProvider.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
        values.put(AlarmProvider.ENABLED, alarm.enabled ? 1 : 0);
        values.put(AlarmProvider.VIBRATE, alarm.wakeToVibrate ? 1 : 0);
        values.put(AlarmProvider.MESSAGE, alarm.label);
        return values;
    }
}
