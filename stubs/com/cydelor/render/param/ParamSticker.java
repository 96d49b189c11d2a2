package com.cydelor.render.param;

/** Stand-in for a parameter block of the native render engine (not served): the fields the app sets; EditRenderView reads them when it renders. */
public class ParamSticker extends ParamBase {
    public String path;
    public boolean needReload;
    public int[][] faceIndex;
    public boolean faceIndexChanged;
    public boolean hasFaceIndex;
}
