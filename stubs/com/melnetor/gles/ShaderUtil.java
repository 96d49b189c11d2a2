package com.melnetor.gles;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/** Stand-in for the GL helper library's bitmap export (not served): writes the bitmap as JPEG. */
public class ShaderUtil {
    public static boolean compressBitmapToJpeg(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            return false;
        }
    }
}
