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
}
