// Stand-in for the native tracker's hair result (com.cydelor.rttracker.RtResultHair).
package com.cydelor.rttracker;

public class RtResultHair {
    public byte[] maskData = new byte[0];
    public int maskWidth;
    public int maskHeight;
    public int maskRotation;

    public byte[] getMask() { return maskData; }
    public byte[] getMaskData() { return maskData; }
    public float[] getMaskMatrix() { return new float[9]; }
    public float[] getRect() { return new float[4]; }
    public int getWidth() { return maskWidth; }
    public int getHeight() { return maskHeight; }
}
