package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class SlimParams extends ParamBase {
    public android.graphics.PointF center;
    public int mode;
    public float radius;

    public boolean isReady() {
        return center != null;
    }
}
