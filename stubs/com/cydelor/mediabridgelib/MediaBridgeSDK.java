package com.cydelor.mediabridgelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media bridge SDK's entry point (not served). Its face detector is a plain
 * stand-in: for any usable picture it reports one face centred in it, sized from the picture.
 */
public class MediaBridgeSDK {
    private static Context context;
    private static boolean debug;

    public static void init(Context ctx, boolean debugMode) {
        context = ctx.getApplicationContext();
        debug = debugMode;
    }

    public static boolean isInitialized() {
        return context != null;
    }

    /** The faces found: one centred square a half of the shorter side wide. */
    public static List<Rect> detectFaces(Bitmap bitmap) {
        List<Rect> faces = new ArrayList<>();
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 8 || bitmap.getHeight() < 8) {
            return faces;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        faces.add(new Rect(left, top, left + size, top + size));
        return faces;
    }
}
