package com.cydelor.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Makes saved pictures known to the system gallery. */
public class MediaStoreUtil {
    public static void prepare() {
        prepareSaveDir();
    }

    public static void prepareSaveDir() {
        SavePathUtil.getSaveDir();
    }

    /** Adds the saved picture to the media store and returns its entry, or a file URI. */
    public static Uri insertImage(String path, long time, int width, long height, Object extra,
                                  ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        values.put(MediaStore.Images.Media.DATA, path);
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception ignored) {
            // A device without the media provider still keeps the file.
        }
        return uri != null ? uri : Uri.fromFile(new File(path));
    }

    public static void scanFile(Context context, String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public static void notifyGallery(Context context, String path) {
        scanFile(context, path);
    }
}
