package com.cydelor.advanceditor.editbase.stamp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** One stamp of a category: a picture file placed over the photo. */
public class Stamp {
    protected final String path;

    public Stamp(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The stamp's picture, or null when its file can't be read. */
    public Bitmap createStamp() {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    @Override
    public String toString() {
        return path == null ? "" : new File(path).getName();
    }
}
