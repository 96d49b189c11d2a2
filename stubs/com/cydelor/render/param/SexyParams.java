package com.cydelor.render.param;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class SexyParams extends ParamBase {
    /** One brush per entry: {radius, strength, u, v} (radius and u, v of the picture, v from the bottom). */
    public final List<float[]> points = new ArrayList<>();

    public List<float[]> getPoints() {
        return points;
    }

    /** True while no brush is set. */
    public boolean isReady() {
        return points.isEmpty();
    }
}
