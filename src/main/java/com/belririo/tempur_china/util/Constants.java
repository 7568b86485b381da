package com.belririo.tempur_china.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Constants {

    /**
     * True only when the named activity is on top of this app's task.
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }
}
