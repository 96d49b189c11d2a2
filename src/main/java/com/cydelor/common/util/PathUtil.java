package com.cydelor.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/** Turns shared picture URIs and names into file paths. */
public class PathUtil {
    /**
     * A picture the app shared under its own provider, by name, in its pictures folder. A name
     * whose canonical path leaves that folder (such as "../x") gives null.
     */
    public static String getImagePath(Context context, String name) {
        File dir = SavePathUtil.getSaveDir();
        File file = new File(dir, name);
        try {
            return dir != null && file.exists() && isInside(file, dir) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether file's canonical path lies inside dir's. The appended separator keeps a sibling
     * such as "/data/x/files2" from matching "/data/x/files".
     */
    public static boolean isInside(File file, File dir) throws IOException {
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /** The file behind a file or media-store URI, or null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(columns[0]);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
