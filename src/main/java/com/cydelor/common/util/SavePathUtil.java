/*
 * Builds save paths in the app's external pictures folder, falling back to files/Pictures in
 * internal storage when that folder is unavailable. The context comes from AppConfig, so no folder
 * resolves before it is set.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.os.Environment;

import com.cydelor.advanceditor.editbase.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Where saved pictures go: the app's pictures folder, one file per save time. */
public class SavePathUtil {
    public static File getSaveDir() {
        Context ctx = AppConfig.getInstance().appContext;
        File dir = ctx == null ? null : ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null && ctx != null) {
            dir = new File(ctx.getFilesDir(), "Pictures");
        }
        if (dir != null) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getSavePath(long time) {
        // Millisecond precision keeps saves made within the same second apart. The name uses the
        // default time zone.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time)) + ".jpg";
        return new File(getSaveDir(), name).getAbsolutePath();
    }

    public static String createImagePath(long time) {
        return getSavePath(time);
    }
}
