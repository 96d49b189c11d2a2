package com.cydelor.mediabridgelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lanrovo.facedetect.FaceDetectEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media bridge SDK's entry point (not served). Its face detector hands on to the
 * face detection engine stand-in (the platform face detector).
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

    /** The faces found, each a rect around the eyes and mouth. */
    public static List<Rect> detectFaces(Bitmap bitmap) {
        List<Rect> faces = new ArrayList<>();
        if (bitmap == null || bitmap.isRecycled()) {
            return faces;
        }
        float[] r = FaceDetectEngine.detect(context, bitmap).faces;
        for (int i = 0; i + 3 < r.length; i += 4) {
            faces.add(new Rect((int) r[i], (int) r[i + 1], (int) r[i + 2], (int) r[i + 3]));
        }
        return faces;
    }
}
