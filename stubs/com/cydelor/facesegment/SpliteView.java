package com.cydelor.facesegment;

import android.graphics.Bitmap;

/** Stand-in for the SpliteView class of an outside engine/SDK that is not served: only the members this app calls. */
public class SpliteView {
    public Bitmap getResultBitmap() { return null; }
    public boolean isStepAvailable(int a) { return false; }
    public void initSegment() { }
    public void redo() { }
    public void refresh() { }
    public void setAnimColor(int a) { }
    public void setDaubEnable(boolean a) { }
    public void setImage(Bitmap a) { }
    public void setMaskMode(boolean a) { }
    public void setOptionMode(boolean a) { }
    public void setPaintColor(int a) { }
    public void setPaintWidth(float a) { }
    public void setVisibility(int a) { }
    public void showMask(boolean a, boolean b) { }
    public void showOriginal(boolean a) { }
    public void showPaintPreview(boolean a) { }
    public void undo() { }
}
