/*
 * Static helpers for short toasts and for checking whether the current network is Wi-Fi.
 */
package com.belririo.tempur_china.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

public class CommonUtils {

    public static void showShortToastTips(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastTipsCenter(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Zero offsets put the toast at the exact centre of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * True when the active network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as false. Any type other than Wi-Fi, such as
        // mobile data, is also false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
