package com.cydelor.common.photoeditor;

import android.content.Context;

import java.io.File;

/** Folders of the photo editor's downloaded content. */
public class PhotoPathHelper {
    public static String getTemplateDir(Context context) {
        File dir = new File(context.getFilesDir(), "templates");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A folder of the editor's own under the app's files. */
    public static String getDirPath(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Scratch files of an edit (rendered styles, compressed inputs). */
    public static String getTempDir(Context context) {
        return getDirPath(context, "temp");
    }

    /** Where downloaded cutout templates are unpacked, one folder each. */
    public static String getTemplateRootPath(Context context) {
        return getTemplateDir(context);
    }

    /** Where a template bundled in the assets is copied to. */
    public static String getAssetDirPath(Context context, String assetDir) {
        return new File(getDirPath(context, "asset_templates"), assetDir).getAbsolutePath();
    }
}
