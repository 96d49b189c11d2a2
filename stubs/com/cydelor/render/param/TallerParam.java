package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class TallerParam extends ParamBase {
    /** Stretch of the chosen band: top, bottom (0..1 of the height) and amount. */
    private final float[] adjustments = {0f, 0f, 0f};

    public float[] getAdjustments() {
        return adjustments;
    }

    public boolean isDefault() {
        return adjustments[2] == 0f;
    }
}
