// Stand-in for the face-tune GL renderer (com.cydelor.facetune.gles.EffectRender, a native engine
// that is not served): it keeps the tutorial picture and whether the original is compared; the
// view that holds it draws that picture.
package com.cydelor.facetune.gles;

import android.content.Context;
import android.graphics.Bitmap;

public class EffectRender {
    final Bitmap picture;
    int compareMode;
    float scale = 1f;
    float dx;
    float dy;

    public EffectRender(int width, int height, Bitmap picture, Context context) {
        this.picture = picture;
    }

    /** 1 shows the original, 0 the edited picture. */
    public void setCompareMode(int mode) {
        compareMode = mode;
    }

    public void setTransform(float scale, float dx, float dy) {
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public void reset() {
        compareMode = 0;
    }

    public void release() {
    }
}
