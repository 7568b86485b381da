/*
 * Stand-in for the XXPermissions library (no registry serves it): checks permissions, asks the
 * system for the runtime ones that are missing and reports the answer. WRITE_SETTINGS and
 * MANAGE_EXTERNAL_STORAGE are granted on a system screen, opened for this app with request code
 * 1001 on the activity.
 */
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XXPermissions {
    private static int requests;
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.requireActivity());
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public static boolean isGrantedPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGranted(Context context, String permission) {
        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
        }
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            // The primary shared storage named as a directory: the no-argument form indexes a list
            // of storage directories that a host without them leaves empty.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(final OnPermissionCallback callback) {
        List<String> runtime = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(activity, permission)) {
                continue;
            }
            String screen = Manifest.permission.WRITE_SETTINGS.equals(permission) ? Settings.ACTION_MANAGE_WRITE_SETTINGS
                    : Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                    ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION : null;
            if (screen != null) {
                activity.startActivityForResult(new Intent(screen, Uri.parse("package:" + activity.getPackageName())), 1001);
            } else {
                runtime.add(permission);
            }
        }
        // When every permission is already held, or the activity is not a ComponentActivity, this
        // stub returns without calling the callback, unlike XXPermissions, which reports such a
        // request through onGranted with all true. Permissions granted on a settings screen are
        // never reported back here either.
        if (runtime.isEmpty() || !(activity instanceof ComponentActivity)) {
            return;
        }
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register("XXPermissions#" + requests++,
                new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        List<String> granted = new ArrayList<>();
                        List<String> denied = new ArrayList<>();
                        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                            (entry.getValue() ? granted : denied).add(entry.getKey());
                        }
                        if (!granted.isEmpty()) {
                            callback.onGranted(granted, isGrantedPermission(activity, permissions.toArray(new String[0])));
                        }
                        if (!denied.isEmpty()) {
                            // The never flag is always false in this stub, whereas XXPermissions
                            // passes true when a permission has been denied permanently.
                            callback.onDenied(denied, false);
                        }
                    }
                });
        launcher[0].launch(runtime.toArray(new String[0]));
    }
}
