package com.cydelor.advanceditor.editbase.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Makeup over the face found by the face detector. */
public class RtFacialOutlineMakeupEngine extends FacialOutlineMakeupEngine {

    /** Turns a PNG decoded with premultiplied alpha back into straight alpha, in place. */
    public static void restorepng(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int a = Color.alpha(px[i]);
            if (a > 0 && a < 255) {
                px[i] = Color.argb(a, Math.min(255, Color.red(px[i]) * 255 / a),
                        Math.min(255, Color.green(px[i]) * 255 / a), Math.min(255, Color.blue(px[i]) * 255 / a));
            }
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }
}
