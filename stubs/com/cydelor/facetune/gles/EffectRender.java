package com.cydelor.facetune.gles;

/** Stand-in for the EffectRender class of an outside engine/SDK that is not served: only the members this app calls. */
public class EffectRender {
    public void release() { }
    public void reset() { }
    public void setCompareMode(int a) { }
}
