package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class ParamFilter extends FilterParam {
    public boolean needReload;
    /** The filter path whose colour matrix colorMatrix holds. */
    public String matrixPath;
}
