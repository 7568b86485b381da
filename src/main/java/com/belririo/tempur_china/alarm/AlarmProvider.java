/*
 * Serves one SQLite table of alarms through a ContentProvider. onCreate only builds the open
 * helper; the database file is created on the first read or write. Query, update and delete take
 * either the collection URI, with the caller's selection, or a URI ending in an id, where that id
 * replaces the selection. Each write notifies CONTENT_URI, and every query cursor watches that
 * URI, so open lists hear about changes made anywhere.
 */
package com.belririo.tempur_china.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The alarm store: one SQLite table, reached through content://com.belririo.tempur_china.alarm/alarm
 * and /alarm/<id>.
 */
public class AlarmProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.belririo.tempur_china.alarm/alarm");
    public static final String ID = "_id";
    public static final String HOUR = "hour";
    public static final String MINUTES = "minutes";
    public static final String DAYS_OF_WEEK = "daysofweek";
    public static final String ENABLED = "enabled";
    public static final String VIBRATE = "vibrate";
    public static final String MESSAGE = "message";
    private static final String TABLE = "alarms";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "alarms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // INTEGER PRIMARY KEY makes _id the SQLite rowid, so insert assigns it when no
                // value is given and returns it.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + HOUR + " INTEGER, "
                        + MINUTES + " INTEGER, " + DAYS_OF_WEEK + " INTEGER, " + ENABLED + " INTEGER, "
                        + VIBRATE + " INTEGER, " + MESSAGE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * A uri ending in an id narrows the selection to that row.
     */
    private static String where(Uri uri, String selection) {
        // "/alarm" has one path segment and "/alarm/5" has two. For the second, the selection
        // becomes "_id=?" with argument "5", and the caller's own selection is ignored.
        return uri.getPathSegments().size() > 1 ? ID + "=?" : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1 ? new String[]{uri.getLastPathSegment()} : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
        // Watching CONTENT_URI, not the given uri, means even a single-row cursor hears of every
        // write.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert gives -1 on failure, and that value is then appended to the
        // returned uri.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        notifyChange();
        return count;
    }

    private void notifyChange() {
        Context context = getContext();
        // A null observer means every registered observer is told, including the one that made the
        // write.
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
