// Stand-in for the render SDK's hair mask parameters (com.cydelor.render.param.ParamHair).
package com.cydelor.render.param;

public class ParamHair {
    public byte[] mask;
    public byte[] maskData;
    public float[] maskMatrix;
    public float[] rect;
    public int width;
    public int height;
    public int maskWidth;
    public int maskHeight;
    public int maskRotation;
}
