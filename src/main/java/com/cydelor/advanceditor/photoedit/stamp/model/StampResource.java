package com.cydelor.advanceditor.photoedit.stamp.model;

import android.graphics.Bitmap;

/** A stamp picture made for placing, such as a rendered time stamp. */
public class StampResource {
    private final String name;
    private final Bitmap bitmap;

    public StampResource(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
