package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class EnhanceParam extends ParamBase {
    /** 0 brightness, 1 contrast, 2 vignette, 3 colour temperature, 4 saturation, 6 shadow, 11 sharpness. */
    public int type;
    /** 0..100 (50 is neutral for brightness, contrast, temperature and saturation). */
    public int level = 50;
}
