package com.melnetor.gallery;

import com.melnetor.gallery.callback.Callback;

/** The gallery screen in front, which the gallery's views report to; null while none is. */
public final class GalleryCallback {
    public static Callback callback;

    private GalleryCallback() {
    }

    public static Callback getCallback() {
        return callback;
    }
}
