package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class MuscleParams extends ParamBase {
    public float[] points;
    public String resPath;
    public float strength;

    public boolean isEmpty() {
        return points == null || points.length == 0;
    }
}
