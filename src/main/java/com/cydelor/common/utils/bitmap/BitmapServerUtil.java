package com.cydelor.common.utils.bitmap;

import android.content.Context;

import java.io.File;

/**
 * Where a picture named in resource data is: absolute paths and URLs stay as they are, other
 * names are looked up in the app's files folder and otherwise read from the assets.
 */
public class BitmapServerUtil {
    public static String resolvePath(String name, Context context) {
        if (name == null || name.startsWith("/") || name.contains("://")) {
            return name;
        }
        File local = new File(context.getFilesDir(), name);
        return local.exists() ? local.getAbsolutePath() : "file:///android_asset/" + name;
    }
}
