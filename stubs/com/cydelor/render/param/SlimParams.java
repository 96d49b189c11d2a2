package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class SlimParams extends ParamBase {
    /** The push's point (u, v of the picture, v from the bottom); mode 0 down, 1 move, 2 up. */
    public android.graphics.PointF center = new android.graphics.PointF();
    public int mode;
    public float radius;

    /** True while no push is set. */
    public boolean isReady() {
        return radius == 0f;
    }
}
