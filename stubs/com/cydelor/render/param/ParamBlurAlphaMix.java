package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class ParamBlurAlphaMix extends ParamBase {
    public enum TYPE { NONE, CIRCLE, LINEAR }

    public TYPE type = TYPE.NONE;
    public android.graphics.Bitmap maskBitmap;
    public boolean maskEnabled;
}
