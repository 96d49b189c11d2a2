package com.cydelor.fxeditor;

import android.graphics.Bitmap;
import android.util.SparseArray;

/** Hands bitmaps between the editor screens under a numeric key (too large for an intent). */
public class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(int key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    /** Returns the bitmap and forgets it. */
    public synchronized Bitmap take(int key) {
        Bitmap b = bitmaps.get(key);
        bitmaps.remove(key);
        return b;
    }
}
