package com.cydelor.advanceditor.editbase.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.cydelor.beautyedit.bean.FaceInfo;

/** Draws makeup elements over the face of one picture. */
public interface MakeUpEngine {
    void init(Context context, Bitmap bitmap, boolean copy);

    void setFace(Context context, FaceInfo faceInfo);

    /** Looks for faces; the first face's rectangle goes into faceRect. Returns the count. */
    int detectFace(Context context, int[] faceRect, int maxFaces);

    void setFaceCount(Context context, int count);

    boolean isAvailable();

    /** Writes the untouched picture into bitmap. */
    void getOriBmp(Bitmap bitmap);

    /** Writes the made-up picture into bitmap. */
    void getDstBmp(Bitmap bitmap);

    void setFirstLut(Context context, Bitmap lut);

    void setLastLut(Bitmap lut);

    void applyLastLut(Bitmap bitmap, Bitmap lut);

    void drawFaceEle(Bitmap element, FaceEle faceEle);

    /** Draws the last element and writes the made-up picture into out. */
    void drawLastFaceEle(Bitmap element, FaceEle faceEle, Bitmap out);

    void release();
}
