// Stand-in for the native face tracker (RtTrackDetector): see FaceTracker. For still pictures it
// also takes the picture itself: faces are not found (as FaceTracker), and the hair area it reports
// is the upper third of the picture.
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Bitmap;

public class RtTrackDetector extends FaceTracker {
    private int imageWidth;
    private int imageHeight;
    private float[] hairRect = new float[4];

    public RtTrackDetector(Context context) {
        super(context);
    }

    public RtTrackDetector(Context context, boolean imageMode) {
        super(context);
    }

    public void setRotation(int rotation) {}
    public void setPrecisionType(Object precision) {}
    public void setImageMode(boolean imageMode) {}

    public void detectFace(Bitmap bitmap) {
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
    }

    /** x, y, width, height of the hair area in picture pixels. */
    public void detectHair(Bitmap bitmap) {
        detectFace(bitmap);
        hairRect = new float[]{0, 0, imageWidth, imageHeight / 3f};
    }

    /** Tracks a still picture's faces and keeps its size. */
    @Override
    public void detect(Bitmap bitmap) {
        super.detect(bitmap);
        detectFace(bitmap);
    }

    public android.graphics.Rect[] getFaceRect() {
        float[] r = getRects();
        android.graphics.Rect[] rects = new android.graphics.Rect[r.length / 4];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new android.graphics.Rect((int) r[i * 4], (int) r[i * 4 + 1], (int) r[i * 4 + 2], (int) r[i * 4 + 3]);
        }
        return rects;
    }

    public float[] getEuler() { return getEulers(); }
    public int getRotation() { return 0; }
    public float[] getMarks3D() { return new float[0]; }
    public float[] getTransform() { return getTransforms(); }
    public float[] getMarksIris() { return new float[0]; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }

    public float[] faceRects() { return new float[0]; }
    public int faceCount() { return 0; }
    public int imageWidth() { return imageWidth; }
    public int imageHeight() { return imageHeight; }
    public float[] hairRect() { return hairRect; }
}
