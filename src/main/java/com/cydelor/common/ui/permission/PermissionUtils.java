/*
 * Thin wrappers over the AndroidX permission check and request. requestStorage joins them: it asks
 * for write access to external storage only on systems older than Android 10, and only when that
 * access isn't already granted.
 */
package com.cydelor.common.ui.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permission checks and requests. Request code 10 is storage. */
public class PermissionUtils {
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Gives the same answer as hasPermission.
        return hasPermission(context, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** Asks for storage access where the system still needs it for saving pictures. */
    public static void requestStorage(Activity activity) {
        // From Android 10 (Q) on, no request is made. Otherwise the answer arrives in the
        // activity's permission-result callback under request code 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
        }
    }
}
