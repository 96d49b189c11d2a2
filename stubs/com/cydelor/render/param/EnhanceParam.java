package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class EnhanceParam extends ParamBase {
    /** 0 brightness, 1 contrast, 2 saturation, 3 sharpness, 4 colour temperature, 5 vignette, 6 shadow. */
    public int type;
    /** -100..100 */
    public int level;
}
