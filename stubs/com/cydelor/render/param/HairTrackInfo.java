package com.cydelor.render.param;

import android.graphics.Rect;

/** Stand-in for the hair track data the native render engine takes (not served). */
public class HairTrackInfo {
    public int faceCount;
    public Rect[] faceRects;
    public Rect hairRect;
    public int width;
    public int height;
}
