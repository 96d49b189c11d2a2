package com.cydelor.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/** Decodes pictures no larger than needed. */
public class BitmapUtil {
    /** Decodes the file sampled down so that it is not much larger than width x height. */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(path, bounds);
        int sample = 1;
        while (width > 0 && height > 0 && bounds.outWidth / (sample * 2) >= width
                && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        return decodeStream(path, options);
    }

    /** Decodes through a buffered stream of the file; no path, no picture. */
    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public static Bitmap decodeFromPath(String path, int width, int height) {
        return decodeBitmap(path, width, height);
    }

    /** Decodes the picture behind a URI, scaled down to fit width x height. */
    public static Bitmap decodeFromUri(android.net.Uri uri, android.content.Context context, int width, int height) {
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
                return bitmap;
            }
            float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        } catch (Exception e) {
            return null;
        }
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Writes the bitmap to path, as PNG for a ".png" path and JPEG otherwise; false when it could not be written. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the bitmap as JPEG at the given quality; false when it could not be written. */
    public static boolean saveToFile(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        return saveToFile(bitmap, path, quality);
    }

    /** The power-of-two sample size that brings the file's picture within width x height. */
    public static int calculateSampleSize(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(path, bounds);
        int sample = 1;
        while (bounds.outWidth / sample > width || bounds.outHeight / sample > height) {
            sample *= 2;
        }
        return sample;
    }

    /** Decodes the file at the sample size, mutable when asked. */
    public static Bitmap decodeFile(String path, int sampleSize, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        options.inMutable = mutable;
        return decodeStream(path, options);
    }

    /** The bitmap at width x height (itself when it has that size). */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        recycle(bitmap);
    }
}
