/*
 * Stand-in for the LogUtils library (no registry serves it): the calls the app makes, handed on
 * to android.util.Log.
 */
package com.apkfuns.logutils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args), throwable(args));
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args), throwable(args));
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args), throwable(args));
    }

    private static String format(String message, Object[] args) {
        return args.length == 0 || throwable(args) != null ? String.valueOf(message) : String.format(message, args);
    }

    private static Throwable throwable(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
