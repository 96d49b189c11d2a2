package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class FilterParam extends ParamBase {
    public String path;
    public float strength = 1f;
    public boolean enable;
    public boolean pathChanged;
    public boolean active = true;
    public boolean needDecrypt;
    /** The 4x5 colour matrix the filter at path applies; null for none. */
    public float[] colorMatrix;
}
