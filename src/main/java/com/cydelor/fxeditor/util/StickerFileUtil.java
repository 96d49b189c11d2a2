package com.cydelor.fxeditor.util;

import com.cydelor.advanceditor.editbase.AppConfig;

import java.io.File;

/** The files of downloaded stickers (storagePath/&lt;id&gt;). */
public class StickerFileUtil {
    /** Empties the folder, keeping the folder itself. */
    public static void clearDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        file.delete();
    }

    public static boolean isUnzipped(int resId) {
        AppConfig.ensureStoragePath();
        String[] files = new File(AppConfig.storagePath, String.valueOf(resId)).list();
        return files != null && files.length > 0;
    }
}
