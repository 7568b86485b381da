/*
 * Shows a toast and cancels it from the main looper after `duration` milliseconds. The resource
 * overload resolves the string and passes it on. The toast is always created as LENGTH_LONG, so a
 * `duration` beyond the system's long length cannot keep it up any longer.
 */
package com.belririo.tempur_china.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * A toast that is taken down after the given number of milliseconds.
 */
public class CustomToast {

    public static void showToast(Context context, @StringRes int resId, int duration) {
        showToast(context, context.getResources().getString(resId), duration);
    }

    public static void showToast(Context context, String text, int duration) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
}
