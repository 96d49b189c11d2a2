package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class ParamBase {
    public boolean dirty;
    public boolean enabled = true;
}
