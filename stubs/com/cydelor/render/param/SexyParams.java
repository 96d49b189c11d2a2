package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class SexyParams extends ParamBase {
    public float[] points;

    public float[] getPoints() {
        return points;
    }

    public boolean isReady() {
        return points != null;
    }
}
