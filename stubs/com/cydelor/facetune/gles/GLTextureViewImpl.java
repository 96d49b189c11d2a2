package com.cydelor.facetune.gles;

import android.os.Handler;
import android.view.MotionEvent;

/** Stand-in for the GLTextureViewImpl class of an outside engine/SDK that is not served: only the members this app calls. */
public class GLTextureViewImpl {
    public Object getScale() { return null; }
    public Object onPause() { return null; }
    public Object onResume() { return null; }
    public void onTouch(GLTextureViewImpl a, MotionEvent b) { }
    public void queueEvent(Runnable a) { }
    public void release() { }
    public void requestRender() { }
    public void resetTransform() { }
    public void setEnabled(boolean a) { }
    public void setHandler(Handler a) { }
    public void setIsCanTouch(boolean a) { }
    public void setMoveFlag(boolean a) { }
    public void setPicSize(int a, int b) { }
    public void setRenderer(EffectRender a) { }
}
