// Stand-in for the render SDK's face parameters (com.cydelor.render.param.ParamFace), handed from the
// face tracker to the render engine.
package com.cydelor.render.param;

public class ParamFace {
    public int faceCount;
    public int markCount;
    public float[] faceRects = new float[0];
    public float[] faceMarks = new float[0];
    public float[] eulerAngles = new float[0];
    public float[] transforms = new float[0];
    public float[] extraMarks = new float[0];
    public float[] landmarks = new float[0];
    public float[] visibilities = new float[0];
    public float[] expressions = new float[0];
    public float[] rects = new float[0];
    public float[] marks = new float[0];
    public float[] eulers = new float[0];
    public float[] irises = new float[0];
    public float[] visibles = new float[0];
    public int extraMarkCount;
    public float[] extraVisibles = new float[0];
    public int[] faceIds = new int[0];
    public int[] imageSize = new int[]{1, 1};

    public int[] getImageSize() {
        return imageSize;
    }
}
