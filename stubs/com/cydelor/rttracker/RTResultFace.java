// Stand-in for the native face tracker's face result (com.cydelor.rttracker.RTResultFace).
package com.cydelor.rttracker;

public class RTResultFace {
    public int faceCount;
    public int markCount;
    public int width;
    public int height;
    public float[] rects = new float[0];
    public float[] marks = new float[0];
    public float[] eulers = new float[0];
    public float[] irises = new float[0];
    public float[] transforms = new float[0];
    public float[] extraMarks = new float[0];
    public int[] faceIds = new int[0];

    public int getFaceCount() { return faceCount; }
    public int getMarkCount() { return markCount; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public float[] getFaceRects() { return rects; }
    public float[] getFaceMarks() { return marks; }
    public float[] getLandmarks() { return marks; }
    public float[] getEulerAngles() { return eulers; }
    public float[] getTransforms() { return transforms; }
    public float[] getExtraMarks() { return extraMarks; }
    public float[] getVisibilities() { return new float[0]; }
    public float[] getExpressions() { return new float[0]; }
    public int[] getFaceIds() { return faceIds; }
}
