package com.cydelor.render.param;

/** Stand-in for the hair track data the native render engine takes (not served). */
public class HairTrackInfo {
    public int faceCount;
    public float[] faceRects;
    public float[] hairRect;
    public int width;
    public int height;
}
