package com.cydelor.render.param;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class TallerParam extends ParamBase {
    /** Stretches of chosen bands: {top, bottom (0..1 of the height), amount} each. */
    private final List<float[]> adjustments = new ArrayList<>();

    public List<float[]> getAdjustments() {
        return adjustments;
    }

    public boolean isDefault() {
        for (float[] a : adjustments) {
            if (a[2] != 0f) {
                return false;
            }
        }
        return true;
    }
}
