package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class FrameParam extends ParamBase {
    /** 0 a colour frame, 1 to 5 the picture's own blur behind it. */
    public int mode;
    /** The colour frame's colour: white, black, blue, green, grey, pink, yellow. */
    public int value;
}
