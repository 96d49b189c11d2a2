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

    public float[] faceRects() { return new float[0]; }
    public int faceCount() { return 0; }
    public int imageWidth() { return imageWidth; }
    public int imageHeight() { return imageHeight; }
    public float[] hairRect() { return hairRect; }
}
