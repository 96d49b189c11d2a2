package com.cydelor.render.param;

import android.graphics.Rect;

/** Stand-in for the face track data the native render engine takes (not served). */
public class FaceInfo {
    public int faceCount;
    public Rect[] faceRect;
    public float[] marks;
    public float[] marks3D;
    public float[] euler;
    public int rotation;
    public float[] transform;
    public float[] marksIris;
    public int imageWidth;
    public int imageHeight;
}
